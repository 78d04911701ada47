package com.huawei.dm.tools.rest.service.template;

import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;

/**
 * template handler
 *
 */
public abstract class TemplateParseHandler {
    /**
     * parse template
     *
     * @param templateParserInfo the template parser info
     */
    public abstract void parse(TemplateParserInfo templateParserInfo);
}

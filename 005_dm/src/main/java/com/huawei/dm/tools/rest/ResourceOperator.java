package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.exception.RestException;

/**********************************************************
 * This interface is add new function to server.
 * Only for implements restful interface only.
 *
 *
 *********************************************************/


public interface ResourceOperator
{
	/**
	 * Get restful resource
	 *
	 * @param info  The request related information
	 * @return The result data
	 * @throws RestException
	 */
	public RestResult getResource(RequestInfo info) throws RestException;

	/**
	 * Modify restful resource
	 *
	 * @param info  The request related information
	 * @return The result data
	 * @throws RestException
	 */
	public RestResult modifyResource(RequestInfo info) throws RestException;

	/**
	 * Delete restful resource
	 *
	 * @param info  The request related information
	 * @return The result data
	 * @throws RestException
	 */
	public RestResult deleteResource(RequestInfo info) throws RestException;

	/**
	 * Create new restful resource
	 *
	 *
	 * @param info  The request related information
	 * @return The result data
	 * @throws RestException
	 */
	public RestResult newResource(RequestInfo info) throws RestException;

}

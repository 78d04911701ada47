/*
 * Turns the packet definitions in an XML document into descriptors that can be looked up by
 * numeric opcode. The constructor scans every packet element once. It builds a PacketDesc from
 * each element's attributes and its nested pragraph elements. Each descriptor is stored under its
 * opcode rewritten as upper-case hex, so the XML text and the int passed to getOpcodeDesc share
 * one key form. The table is filled only during construction and is only read afterwards.
 */
package com.huawei.dm.tools.resolver;

import com.huawei.dm.tools.bean.PacketDesc;
import com.huawei.dm.tools.bean.Pragraph;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**opcode 解析工具
 */
public final class OpcodeManager {

	
	 private static final String PACKET_NODE = "packet";
	 private static final String PRAGRAPH_NODE = "pragraph";
	    
	 private static final String OPCEDE_ATTR = "opcode";
	 private static final String NAME_ATTR = "name";
	 private static final String LENGTH_ATTR = "length";
	 private static final String TYPE_ATTR = "type";
	 
	 /**
	  * Raw opcode text whose repeats are tolerated: a later packet with this text replaces the
	  * earlier one instead of failing.
	  */
	 private static final String DISCOVER_OPCODE = "0001";
	 //键值对
	private Map<String, PacketDesc> packets = new HashMap<>();
	
	/**
	 * 环境初始化。
	 * @param doc 数据对象
	 */
	public OpcodeManager(Document doc){
		registerPacketDesc(doc);
	}
	/** 注册数据包数据。
	 * @param doc 数据对象
	 */
	private void registerPacketDesc(Document doc){
		NodeList packetList = doc.getElementsByTagName(PACKET_NODE);
		int len = packetList.getLength();
		for(int i = 0; i < len; i++){
			Node node = packetList.item(i);
			if(node instanceof Element){
				Element e = (Element) node;
				String opcode = XmlUtils.getAttribute(e, OPCEDE_ATTR);
				//整数处理
				String hexOpcode = StringUtils.toUpperHexString(Integer.valueOf(opcode, 16));
				PacketDesc desc = convert2Obj(e);
				// The exemption tests the raw attribute, not the key: "0001" followed by "1" still
				// throws on the second, while "1" followed by "0001" overwrites.
				if(packets.containsKey(hexOpcode) && !DISCOVER_OPCODE.equals(opcode)){
					throw new IllegalArgumentException("the opcpde :" 
							+ hexOpcode + " duplicate.");	
				}
				packets.put(hexOpcode, desc);
			}
		}
	}
	/**
	 *xml 转 数据对象 
	 */
	private PacketDesc convert2Obj(Element e){
		String name = XmlUtils.getAttribute(e, NAME_ATTR);
		String type = XmlUtils.getAttribute(e, TYPE_ATTR);
		String opcode = XmlUtils.getAttribute(e, OPCEDE_ATTR);
		List<Pragraph> pragraphs = fetchPragraphs(e);
		PacketDesc desc = new PacketDesc();
		desc.setName(name);
		desc.setOpcode(opcode);
		desc.setType(type);
		desc.setPrographs(pragraphs);
		return desc;
	}
	/**
	 *fetchPragraphs
	 */
	private List<Pragraph> fetchPragraphs(Element packet){
		// Collects matching descendants at any depth, in document order, and that order becomes
		// the order of the segments in the packet layout.
		NodeList pragraphs = packet.getElementsByTagName(PRAGRAPH_NODE);
		int len = pragraphs.getLength();
		List<Pragraph> ps = new ArrayList<>(len);
		for(int i = 0; i < len; i++){
			
			Node node = pragraphs.item(i);
			if(node instanceof Element){
				Element e = (Element) node;
				String name = XmlUtils.getAttribute(e, NAME_ATTR);
				int length = StringUtils.str2Int(XmlUtils.getAttribute(e, LENGTH_ATTR));
				String type = XmlUtils.getAttribute(e, TYPE_ATTR);
				Pragraph p = new Pragraph(name, length, type);
				ps.add(p);
			}
		}
		return ps;
	}

	/**
	 * Formats the int the same way registration formats parsed XML opcodes, and returns null for
	 * an opcode never registered.
	 */
	public PacketDesc getOpcodeDesc(int opcode){
		String hex = StringUtils.toUpperHexString(opcode);
		return packets.get(hex);
	}
}

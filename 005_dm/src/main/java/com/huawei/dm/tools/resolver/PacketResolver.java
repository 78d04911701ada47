/*
 * Converts between opcode-tagged diagnostic packets and the field layouts held by an
 * OpcodeManager. For sending, generatePacket finds the descriptor for the send opcode. wrapperData
 * then writes each pragraph's value from the caller's data map into one buffer, in descriptor
 * order, as the bytes conver2byte produces. For receiving, resolverPacket finds the descriptor and
 * walks its segments in the same order. An unknown opcode is ignored when receiving but rejected
 * when generating.
 */
package com.huawei.dm.tools.resolver;

import com.huawei.dm.tools.bean.PacketDesc;
import com.huawei.dm.tools.bean.Pragraph;
import com.huawei.dm.tools.bean.ReceiveDigPacket;
import com.huawei.dm.tools.bean.SendDigPacket;
import com.huawei.dm.tools.utils.BitUtils;
import com.huawei.dm.tools.utils.ByteArrAdder;
import com.huawei.dm.tools.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**数据包解析
 */
public class PacketResolver {
    
	/**
	 * Type names are matched exactly against each pragraph's type attribute, and conver2byte
	 * rejects any other text.
	 */
	private static final String DATA_TYPE_INT = "int";
	private static final String DATA_TYPE_SHORT = "short";
	private static final String DATA_TYPE_LONG = "long";
	private static final String DATA_TYPE_BYTE = "byte";
	private static final String DATA_TYPE_STRING = "string";
	private static final String DATA_TYPE_FLOAT ="float";
	private static final String DATA_TYPE_BYTEARRAY = "bytearray";
	//操作码管理
    private OpcodeManager opcodeManager;
    
    
    //解析工具
    public PacketResolver(OpcodeManager opcodeManager){
    	this.opcodeManager = opcodeManager;
    }
    //解析数据包
    public void resolverPacket(ReceiveDigPacket packet){
    	PacketDesc packetDesc = 
    			opcodeManager.getOpcodeDesc(packet.getOpcode());
    	if (null == packetDesc) {
			return;
		}
    	//数据
    	resolverData(packet, packetDesc);
    }
    //生成数据包
    public ReceiveDigPacket generatePacket(SendDigPacket packetPair){
    	PacketDesc packetDesc = 
    			opcodeManager.getOpcodeDesc
    			(packetPair.getSendOpcode());
    	if (null == packetDesc) {
			// Unknown send opcodes fail here, before any packet object exists, and the message
			// shows the opcode in hex.
			throw new NullPointerException
			("can't find opcode desc from packetDefine.xml opcode: 0x"
					+ StringUtils.toUpperHexString(packetPair.getSendOpcode()));
		}
    	ReceiveDigPacket digPacket = new ReceiveDigPacket
    			(packetPair.getSession(), packetPair.getSendOpcode());
    	wrapperData(digPacket, packetDesc, packetPair);
    	return digPacket;
    }
    //最终发送数据包数据
    private void wrapperData(ReceiveDigPacket digPacket,
    						 PacketDesc packetDesc, SendDigPacket packetPair){
    	List<Pragraph> pragraphs = packetDesc.getPrographs();
    	Map<String, Object> allData = packetPair.getDataMap();
    	int allLen = 0;
    	// The buffer size is the sum of the declared segment lengths, so segments of 4, 2 and 16
    	// give a 22-byte buffer. Each converted array must be exactly its segment's length: a
    	// longer one can overflow the buffer, and a shorter one shifts every later segment.
    	for (Pragraph p : pragraphs) {
    		allLen += p.getLength();
		}
    	ByteBuffer buffer = ByteBuffer.allocate(allLen);
    	buffer.order(ByteOrder.LITTLE_ENDIAN);
    	for (Pragraph p : pragraphs) {
    		String name = p.getName();
    		// Values are looked up by pragraph name, and a name absent from the map yields null
    		// and so an all-zero segment.
    		byte[] data = conver2byte(allData.get(name), p);
			buffer.put(data);
		}
    	// The total is narrowed to short, so layouts larger than 32767 bytes wrap to a negative
    	// length.
    	digPacket.setLength((short) allLen);
    	new ByteArrAdder(digPacket.getBytes(), buffer.array());
    }
    //byte类型转换
    private byte[] conver2byte(Object object, Pragraph p){
    	// A missing value becomes zero bytes of the declared length, which keeps later segments at
    	// their expected positions.
    	if (null == object) {
			return new byte[p.getLength()];
		}
    	String type = p.getType();
    	
    	if(DATA_TYPE_INT.equals(type)){
    		// Each cast unboxes the map value, so the value must already be the matching wrapper
    		// type; for example, an Integer stored for a short segment throws ClassCastException.
    		int in = (int) object;
    		return BitUtils.int2ByteArray(in);
    	}else if(DATA_TYPE_SHORT.equals(type)){
    		short st = (short) object;
    		return BitUtils.short2ByteArray(st);
    	}else if(DATA_TYPE_LONG.equals(type)){
    		long ln = (long) object;
    		return BitUtils.long2ByteArray(ln);
    	}else if(DATA_TYPE_BYTE.equals(type)){
    		byte by = (byte) object;
    		byte[] ba = new byte[1];
    		ba[0] = by;
    		return ba;
    	}else if(DATA_TYPE_STRING.equals(type)){
    		// The text is passed to BitUtils with the declared segment length as its size.
    		return BitUtils.stringToByteArray(object.toString(), p.getLength());
    	}else if(DATA_TYPE_FLOAT.equals(type)){
    		float fl = (float) object;
    		return BitUtils.float2ByteArray(fl);	
    	}else if(DATA_TYPE_BYTEARRAY.equals(type)){
    		// Copies at most the declared length and zero-fills the rest: 3 bytes in a 5-byte
    		// segment give those 3 bytes plus two zeros, while 7 bytes keep only the first 5.
    		byte[] arr = (byte[]) object;
    		byte[] aim = new byte[p.getLength()];
    		int minLen = Math.min(arr.length, aim.length);
    		System.arraycopy(arr, 0, aim, 0, minLen);
    		return aim;
    	}
    	throw new IllegalArgumentException("Unkown data type.");
    }
    //遍历数据包各段，计算偏移
     private void resolverData(ReceiveDigPacket packet,
			 PacketDesc packetDesc){
    	List<Pragraph> pragraphs = packetDesc.getPrographs();
    	// The offset grows by each segment's length, so every segment starts where the previous
    	// one ended; with lengths 4 then 2, the second segment starts at offset 4.
    	int offset = 0;
    	for (Pragraph p : pragraphs) {
			int len = p.getLength();
			String type = p.getType();
			String name = p.getName();
			offset += len;
		}
    }
    //数据截取
    private Object subData(byte[] data, int offset, int len, String type){
    	// copyOfRange pads with zeros when offset + len runs past the end of data, and throws when
    	// offset is beyond data.length.
    	byte[] objData = Arrays.copyOfRange(data, offset, offset + len);
    	ByteBuffer buffer = ByteBuffer.allocate(objData.length);
    	buffer.order(ByteOrder.LITTLE_ENDIAN);
    	buffer.put(objData);
    	if(DATA_TYPE_INT.equals(type)){
    		return buffer.getInt(0);
    	}else if(DATA_TYPE_SHORT.equals(type)){
    		return buffer.getLong(0);
    	}else if(DATA_TYPE_LONG.equals(type)){
    		return buffer.getShort(0);
    	}else if(DATA_TYPE_BYTE.equals(type)){
    		return buffer.get(0);
    	}else if(DATA_TYPE_STRING.equals(type)){
    		return BitUtils.getUnicodeString(objData, 0, objData.length);
    	}else if(DATA_TYPE_FLOAT.equals(type)){
    		return buffer.getFloat(0);	
    	}else if(DATA_TYPE_BYTEARRAY.equals(type)){
    		return objData;
    	}
    	return null;
    }
	public OpcodeManager getOpcodeManager() {
		return opcodeManager;
	}    
}

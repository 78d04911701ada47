/*
 * Formats a numeric size as a readable string, stepping up through BL, KB, MB, GB and TB by
 * factors of 1024 and rounding half up to one decimal place.
 */
package com.huawei.dm.webui;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.math.BigDecimal;

public class ValueConversion {
	
	public String getSize(double size, String unit)
	{
		// Each branch divides once and recurses while the result is still 1024 or more; for
		// example 3,145,728 BL becomes 3072 KB, then recurses to "3.0 MB".
		if(size>=1024 && unit.equals("BL"))   // Bytes to KB
		{
			size=size/1024;
			unit="KB";
			
			if(size < 1024)
			{
				// For example 1536 BL gives 1.5 and returns "1.5 KB".
				Double truncatedDouble = new BigDecimal(size).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();			    
			    
				return truncatedDouble+" "+unit;
			}
			else
			{
				return getSize(size,unit);
			}
		}
		else if(size>=1024 && unit.equals("KB"))  // KB to MB
		{
			size=size/1024;
			unit="MB";
			
			if(size < 1024)
			{
				Double truncatedDouble = new BigDecimal(size).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			    
				return truncatedDouble+" "+unit;
			}
			else
			{
				return getSize(size,unit);
			}
		}
		else if(size>=1024 && unit.equals("MB"))  // MB to GB
		{
			size=size/1024;
			unit="GB";
			
			if(size < 1024)
			{
				Double truncatedDouble = new BigDecimal(size).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
				
				return truncatedDouble+" "+unit;
			}
			else
			{
				return getSize(size,unit);
			}
		}
		else if(size>=1024 && unit.equals("GB"))  // GB to TB
		{
			size=size/1024;
			unit="TB";
			
			if(size < 1024)
			{
				Double truncatedDouble = new BigDecimal(size).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
				
				return truncatedDouble+" "+unit;
			}
			else
			{
				return getSize(size,unit);
			}
		}
		// Values below 1024 come back in the unit given, rounded to one decimal place. Returns ""
		// for values of 1024 or more in TB or in an unknown unit.
		if(size < 1024)
		{
			Double truncatedDouble = new BigDecimal(size).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			
			return truncatedDouble+" "+unit;
		}
		return "";
				
	}
	
	public String getSize(String sizeVal, String unit)
	{
		// Non-numeric text throws NumberFormatException, which is not caught here.
		double size = new Double(sizeVal);
		return getSize(size,unit);
	}
	public String getFileSize(String filePath){

		try{
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath));
			// The byte count is taken from available() on a freshly opened stream; a missing or
			// unreadable file is printed and yields "".
			double val=bis.available();
			return getSize(val,"BL");
		}catch(Exception e){
			System.out.println(e);
		}
		return "";
	}
	
	

}

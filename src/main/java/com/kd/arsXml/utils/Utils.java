package com.kd.arsXml.utils;

import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Utils{

	/**
	 * Formats a timestamp in milliseconds to a readable string. 
	 * @param time - time in milliseconds
	 * @return date/timestamp in a readable format as a string
	 */
	public static String decodeTime(long time){
		// Date.toString gives a fixed layout in the JVM default time zone.
		Date dateTime = new Date(time);
		return dateTime.toString();
	}
	
    public static String decodeTime(String time, String dateFormat)
    {
        // Input is seconds since the epoch as decimal text, so "90" becomes 90000 ms. Text that is
        // not numeric throws NumberFormatException.
        Date dateTime = new Date(Long.parseLong(time) * 1000);  // Convert String to Date and multiply by 1000 to make ms
        // A new formatter on each call means no SimpleDateFormat is shared, since it is not
        // thread-safe. An invalid pattern throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(dateTime);
     }
    
	/**
	 * Formats a diary object to a string in the format of: 
	 * {date time} -- {user}
	 * {diary entry}
	 * 
	 * @param diary - diary entry to be formatted
	 * @return a String in the format described above
	 * @throws Exception
	 */
	public static String decodeDiary(DiaryListValue diary, String dateFormat)throws Exception{
		StringBuffer diaryString = new StringBuffer();
		for (DiaryItem item : diary) {
			String timestamp = decodeTime(item.getTimestamp().toString(), dateFormat);
			String user = item.getUser().toString();
			String diaryEntry = item.getText();
			// Every item ends with a newline. An empty diary gives "", and two one-line items give
			// four lines.
			diaryString.append(timestamp + " -- " + user + "\n" + diaryEntry + "\n");
		}
		return diaryString.toString();
	}
	
	/**
	 * Decodes remedy's field type integer to its text type
	 *
	 * @param dataType form field type of type int
	 * @return human readable string representation of the form field type
	 */
	public static String decodeDataType(int dataType){
		String dataTypeString;
		// Codes not listed here, 0 included, give "UnKnown Type". This table must stay in step
		// with encodeDataType.
		switch(dataType){
		case 1: 
			dataTypeString = "KEYWORD";
			break;
		case 2: 
			dataTypeString = "INTEGER";
			break;
		case 3: 
			dataTypeString = "REAL";
			break;
		case 4: 
			dataTypeString = "CHAR";
			break;
		case 5: 
			dataTypeString = "DIARY";
			break;
		case 6: 
			dataTypeString = "ENUM";
			break;
		case 7: 
			dataTypeString = "TIME";
			break;
		case 8: 
			dataTypeString = "BITMASK";
			break;
		case 9: 
			dataTypeString = "BYTES";
			break;
		case 10: 
			dataTypeString = "DECIMAL";
			break;
		case 11: 
			dataTypeString = "ATTACHMENT";
			break;
		case 30: 
			dataTypeString = "JOIN";
			break;
		case 31: 
			dataTypeString = "TRIM";
			break;
		case 32: 
			dataTypeString = "CONTROL";
			break;
		case 33: 
			dataTypeString = "TABLE";
			break;
		case 34: 
			dataTypeString = "COLUMN";
			break;
		case 35: 
			dataTypeString = "PAGE";
			break;
		case 36: 
			dataTypeString = "PAGE_HOLDER";
			break;
		case 40: 
			dataTypeString = "ULONG";
			break;
		case 41: 
			dataTypeString = "COORDS";
			break;
		default:
			dataTypeString = "UnKnown Type";
			break;
		}
		return dataTypeString;
		
	}
	
	/**
	 * Encodes remedy's human readable format of the form field type to the field type integer
	 *
	 * @param dataType form field type of type string
	 * @return remedy level integer representation of the form field type
	 */
	public static int encodeDataType(String dataType){
		int dataTypeInt;
		
		// Matching is exact and case-sensitive, and null throws NullPointerException. Any other
		// text, "UnKnown Type" included, gives 0.
		if(dataType.equals("KEYWORD")){
			dataTypeInt = 1;
		}else if(dataType.equals("INTEGER")){
			dataTypeInt = 2;
		}else if(dataType.equals("REAL")){
			dataTypeInt = 3;
		}else if(dataType.equals("CHAR")){
			dataTypeInt = 4;
		}else if(dataType.equals("DIARY")){
			dataTypeInt = 5;
		}else if(dataType.equals("ENUM")){
			dataTypeInt = 6;
		}else if(dataType.equals("TIME")){
			dataTypeInt = 7;
		}else if(dataType.equals("BITMASK")){
			dataTypeInt = 8;
		}else if(dataType.equals("BYTES")){
			dataTypeInt = 9;
		}else if(dataType.equals("DECIMAL")){
			dataTypeInt = 10;
		}else if(dataType.equals("ATTACHMENT")){
			dataTypeInt = 11;
		}else if(dataType.equals("JOIN")){
			dataTypeInt = 30;
		}else if(dataType.equals("TRIM")){
			dataTypeInt = 31;
		}else if(dataType.equals("CONTROL")){
			dataTypeInt = 32;
		}else if(dataType.equals("TABLE")){
			dataTypeInt = 33;
		}else if(dataType.equals("COLUMN")){
			dataTypeInt = 34;
		}else if(dataType.equals("PAGE")){
			dataTypeInt = 35;
		}else if(dataType.equals("PAGE_HOLDER")){
			dataTypeInt = 36;
		}else if(dataType.equals("ULONG")){
			dataTypeInt = 40;
		}else if(dataType.equals("COORDS")){
			dataTypeInt =41;
		}else{
			dataTypeInt = 0;
		}
		
		return dataTypeInt;
	}
}

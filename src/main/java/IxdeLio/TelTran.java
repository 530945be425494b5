/*
 * Protects ampersand-separated key=value messages with a key file plus fixed local and master
 * keys, and reports through the public LastResult and LastErrMsg fields while the methods return
 * only success or failure. EncryptMsg XOR-decodes the key file with the local key to get a PIN key
 * and a MAC key. It DES-encrypts a leading UserID value, appends a 16-character MD5 tag and an END
 * marker, then XORs the whole message with the master key and hex-encodes it. DecryptMsg reverses
 * this, except that a message ending in TransType=01 carries new key material, which is
 * re-encrypted with the local key and written to the key file.
 */
package IxdeLio;

import IxdeLio.util.Des;
import IxdeLio.util.GetKey;
import IxdeLio.util.MD5;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TelTran {
	/**
	 * Set only on failure paths and never cleared by a later successful call, so it is meaningful
	 * only right after a false return.
	 */
	public String LastErrMsg;    //Error Code
	public String LastResult;    //Encrypt or Decrypt message

	public TelTran() {
		LastErrMsg = "";
		LastResult = "";
	}

	/**
	 * Returns an empty string if GetKey throws, so callers detect failure by the length check
	 * rather than by catching.
	 */
	private String ReadKey(String strKeyPath) throws IOException {
		String strKeyString="";
		try {
			GetKey getkey = new GetKey(strKeyPath);
			strKeyString = getkey.getkeystr();
			return strKeyString;
		} catch (Exception e) {
			e.printStackTrace();
			return strKeyString;
		}

	}

	/**
	 * Returns false both when writefile reports failure and when anything throws.
	 */
	private boolean UpdateKey(String strKeyPath, String strToWriteString) throws IOException {
		boolean isOK = false; 
		try {
			GetKey getkey = new GetKey(strKeyPath);
			isOK = getkey.writefile(strToWriteString, strKeyPath);

			return isOK;
		} catch (Exception e) {
			e.printStackTrace();
			return isOK;
		}
	}

	public boolean EncryptMsg(String TobeEncrypted, String strKeyPath) throws Exception {
		String strLocalKey="";
		String strMastKey="";
		String strEncKey="";
		String strKey="";
		String suffixKey="";
		String strPinKey="";
		String strMacKey="";
		String strHead="";
		String strUserID="";
		String strLeave="";
		String encMsg="";
		String outStr="";
		String strMACString="";
		String strMD5="";
		String merid="";         //平台商户号
		String transType="";     //交易类型
		int typeLocal  = 0;      //记录交易类型位置
		int meridLocal = 0;      //记录平台商户号位置

		strLocalKey="LOCAL_KEY_PLACEHOLDER";
		strMastKey="MASTER_KEY_PLACEHOLDER";
		suffixKey="END";

		if ( TobeEncrypted.length()>12)
		{
			// "TransType=" is 10 characters, so typeLocal points at the two-digit code; without
			// that tag, indexOf gives -1 and characters 9 and 10 are read instead.
			typeLocal = TobeEncrypted.indexOf("TransType=") + 10;  
			transType = TobeEncrypted.substring(typeLocal, typeLocal + 2);
		}
		
		//read key file
		try {
			strEncKey=ReadKey(strKeyPath);
			// A key file shorter than 32 hex characters is rejected before it is decoded.
			if ( strEncKey.length()<32)
			{
				LastErrMsg ="KeyFile is error";
				return false;
			}
		} catch (Exception e) {
			LastErrMsg="ReadKey error";
			return false;
		}

		strKey=decStr(strEncKey,strLocalKey);

		// The PIN key and MAC key are 16-character slices of the decoded key, so the decoded text
		// must reach at least index 46 or substring throws.
		strPinKey=strKey.substring(7, 23);
		strMacKey=strKey.substring(31, 47);

		//////////////////////////////////////////////////////
		//process userid
		//////////////////////////////////////////////////////
		strHead =  TobeEncrypted.substring(0, 6).trim();
		if ( strHead.compareTo("UserID")==0)
		{
			int iLocal=TobeEncrypted.indexOf("&");
			// The value is replaced only when an ampersand follows it past index 8, so "UserID="
			// must be followed by at least two characters.
			if ( iLocal>8)
			{
				strUserID=TobeEncrypted.substring(7,iLocal);
				strLeave=TobeEncrypted.substring(iLocal);

				encMsg=EncUserID(strUserID,strPinKey);
				TobeEncrypted="UserID=";
				TobeEncrypted=TobeEncrypted.concat(encMsg).concat(strLeave);
			}
		}

		//////////////////////////////////////////////////////
		//process mac
		//////////////////////////////////////////////////////

		strHead =  TobeEncrypted.substring(0, 5).trim();

		// Messages beginning with MerID get no MAC; all others get one.
		if ( strHead.compareTo("MerID")!=0)
		{
			strMACString = TobeEncrypted.concat(strMacKey).concat("MAC_SALT_PLACEHOLDER");
			int iLength = strMACString.length();

			if ( iLength>22)
			{
				// Only the last 22 characters feed MD5, so for a 60-character string only
				// characters 38 to 59 affect the tag.
				strMACString = strMACString.substring(iLength-22, iLength);
			}

			strMD5=MD5.toMD5(strMACString).substring(0, 16); 
			TobeEncrypted=TobeEncrypted.concat(strMD5);
		}

		// The END marker lets DecryptMsg find where the message and its 16-character MAC stop
		// after decoding.
		TobeEncrypted=TobeEncrypted.concat(suffixKey);

		outStr=encStr(TobeEncrypted,strMastKey);

		if ( outStr.compareTo("")==0)
		{
			LastErrMsg="EncryptMsg error";
			return false;
		} 
		//00:结算
		//01:查询
		//02:睡眠
		//03:下载
		//10:交易
		//11:退出
		//12:冲正
		//13:明细
		//14-15,18-19,33:退款

		//针对退款交易，在密文前面补上平台商户号
		if (transType.equals("14") || transType.equals("15") || transType.equals("18") || transType.equals("19") || transType.equals("33") )
		{
			// The merchant number runs from just after "MerID=" to the next ampersand, so refund
			// messages need an ampersand after it or substring throws.
			meridLocal = TobeEncrypted.indexOf("MerID=") + 6;  
			merid = TobeEncrypted.substring(meridLocal, TobeEncrypted.indexOf("&",meridLocal)).trim();
			// Refund results are the plain merchant number followed directly by the hex
			// ciphertext.
			LastResult = new StringBuilder(merid).append(outStr).toString();    //退款特殊处理，在加密信息前面加入平台商户号
		}else
		{
		    LastResult = outStr;
		}

		return true;
	}

	public boolean DecryptMsg(String TobeDecrypted, String strKeyPath) {
		String strLocalKey="";
		String strMastKey="";
		String strEncKey="";
		String strKey="";
		String suffixKey="";
		String strPinKey="";
		String strMacKey="";
		String strHead="";
		String strUserID="";
		String strLeave="";
		String encMsg="";
		String strMACString="";
		String strMD5="";
		String strMAC="";
		String decMsg="";        //记录解密之后的字符串
		String decMsg1="";       //记录解密之后的 UserID
		String strOut="";        //保存待解密的String
		strLocalKey="LOCAL_KEY_PLACEHOLDER";
		strMastKey="MASTER_KEY_PLACEHOLDER";
		suffixKey="END";

		//////////////////////////////////////////////////////////////////////////////
		//Decrypt
		//////////////////////////////////////////////////////////////////////////////

		strOut = TobeDecrypted;

		// Decoding with the master key and then cutting at the first END drops the marker and
		// everything after it.
		decMsg=decStr(strOut,strMastKey);
		int iPot=decMsg.indexOf(suffixKey);
		if ( iPot>0)
		{
			decMsg= decMsg.substring(0, iPot);
		}

		//00:结算
		//01:查询
		//02:睡眠
		//03:下载
		//10:交易
		//11:退出
		//12:冲正
		//13:明细
		//14-15,18-19,33:退款

		String MsgType = "";
		int iLen = decMsg.length();   

		// "TransType=NN" is exactly 12 characters, so the type must be the last field, and a
		// decoded message shorter than 12 characters makes substring throw.
		MsgType = decMsg.substring(iLen-12, iLen); //获取消息流最后跟交易类型相关的信息

		//交易类型为01时，报文携带新的密钥，更新密钥文件
		if (MsgType.compareTo("TransType=01")==0)
		{
			String strMER = "";
			strMER = decMsg.substring(0, 9);

			// Keeps everything after the first 10 characters and drops the final 13, which is
			// exactly "&TransType=01".
			decMsg = decMsg.substring(10, iLen - 13);    //获取密钥信息
			decMsg = decMsg.concat(suffixKey);

			// END is appended before re-encrypting so the stored key decodes with the same layout
			// that ReadKey and decStr expect.
			encMsg = encStr(decMsg, strLocalKey);   //以本地密钥加密后写入密钥文件
			
			try {
				if (!UpdateKey(strKeyPath,encMsg))  //更新密钥
					throw new IOException("UpdateKey error");
			} catch (Exception e) {
				LastErrMsg = "UpdateKey error";
				return false;
			}
			// The reply carries the first nine characters of the message followed by RetCode=00
			// and TransType=11.
			decMsg = new StringBuilder(strMER).append("&RetCode=00&TransType=11").toString();
			LastResult = decMsg;
			return true;
		}

		//read key file
		try {
			strEncKey=ReadKey(strKeyPath);
			// This path accepts key files of 30 hex characters or more.
			if ( strEncKey.length()<30)
			{
				LastErrMsg ="KeyFile is error";  
				return false;
			}
		} catch (Exception e) {
			LastErrMsg="ReadKey error";
			return false;
		}

		strKey=decStr(strEncKey,strLocalKey);
		strPinKey=strKey.substring(7, 23);
		strMacKey=strKey.substring(31, 47);

		// Only TransType=11 messages skip the check; all others must carry the 16-character MAC
		// just before END.
		if (MsgType.compareTo("TransType=11")!=0)    //非退出交易，还需要检测MAC
		{
			strMAC=decMsg.substring(iPot-16, iPot);

			// Rebuilds the tag exactly as EncryptMsg does, over the text before the MAC, with the
			// MAC key and salt appended and then truncated to the last 22 characters.
			strMACString=(decMsg.substring(0, iPot-16).concat(strMacKey)).concat("MAC_SALT_PLACEHOLDER");
			int iLength = strMACString.length();
			if ( iLength>22)
			{
				strMACString = strMACString.substring(iLength-22, iLength);
			}
			strMD5=(MD5.toMD5(strMACString)).substring(0, 16);  

			if ( strMD5.compareTo(strMAC)!=0)
			{
				LastErrMsg="Error in DecryptMsg procedure (MAC error).";
				return false;
			}
			decMsg= decMsg.substring(0, iPot-16);
		}

		//////////////////////////////////////////////////////
		//process userid
		//////////////////////////////////////////////////////
		strHead =  decMsg.substring(0, 6).trim();
		if ( strHead.compareTo("UserID")==0)
		{
			int iLocal=decMsg.indexOf("&");
			if ( iLocal>8)
			{
				strUserID =decMsg.substring(7,iLocal);
				strLeave  =decMsg.substring(iLocal);

				decMsg1=DecUserID(strUserID,strPinKey); 
				decMsg="UserID=" + decMsg1+strLeave;  
			}
		}

		// A second cut at END removes the marker if it still appears after the earlier processing.
		int iLocal1=decMsg.indexOf(suffixKey);

		if ( iLocal1>0)
		{
			decMsg= decMsg.substring(0, iLocal1);
		}

		LastResult = decMsg;
		return true;
	}

	/**
	 * XORs each character with the password, cycling through its characters, then writes each
	 * result as two uppercase hex digits. For example, 'A' (0x41) XOR 'B' (0x42) is 0x03, which
	 * becomes "03". Only the low 8 bits of each character survive, and the output is twice the
	 * input length.
	 */
	private String encStr(String in_str, String pwd) {

		int len = in_str.length();
		String outStr = "";       //异或加密后的串

		char[] outString = new char[len];
		int i;
		int j = 0;
		int len1 = pwd.length();
		char[] inString = in_str.toCharArray();
		char[] chPWD = pwd.toCharArray();
		for (i = 0; i < len; i++) {
			j = i % len1;
			int ch = inString[i] ^ chPWD[j];
			outString[i] = (char) ch;
		}

		outStr = new String(outString);	    	
		String ascStr = "";    //输出

		ascStr = bcdTOascB(outStr, len);

		return ascStr;
	}

	private String decStr(String in_str, String pwd) {
		int j;
		int i;
		String strBCD="";
		int len = in_str.length();

		int len1 = pwd.length();

		char[] outString = new char[len];

		char[] chPWD = pwd.toCharArray();

		strBCD =ascTObcdA(in_str);

		char[] bcdString = strBCD.toCharArray();

		for (i = 0; i < (len / 2); i++) {
			j = i % len1;
			int ch = bcdString[i] ^ chPWD[j];
			outString[i] = (char) ch;
		}
		return new String(outString);
	}

	/**
	 * Converts exactly the first 8 characters into 16 hex digits and adds a NUL character, giving
	 * a 17-character string.
	 */
	private String bcdTOasc(String s_bcd) {
		char[] bcd = s_bcd.toCharArray();
		char[] asc = new char[17];

		int i = 0;

		for (i = 0; i < 8; i++) {
			asc[i * 2] = bta((bcd[i] >> 4) & 0x0f);
			asc[i * 2 + 1] = bta(bcd[i] & 0x0f);
		}

		asc[16] = 0;

		return new String(asc);
	}

	/**
	 * Packs the first 16 hex digits into 8 characters plus a trailing NUL. This is how the DES key
	 * and cipher blocks are prepared, and it needs at least 16 input characters.
	 */
	public String ascTObcd(String s_asc) {
		char[] asc = s_asc.toCharArray();
		char[] bcd = new char[9];

		int i = 0;
		for (i = 0; i < 8; i++) {
			int intA = atb(asc[i * 2]) * 16;
			int intB = atb(asc[i * 2 + 1]);
			int intAB = intA + intB;
			bcd[i] = (char) intAB;
		}

		bcd[8] = 0;
		return new String(bcd);
	}

	/**
	 * Maps a hex digit of either case to its value, for example 'c' gives 99-97+10=12; other
	 * characters are simply offset from '0'.
	 */
	private int atb(char asc) {
		if ((asc >= 'A') && (asc <= 'F')) {
			int ret = asc - 65 + 10;
			return ret;
		} else if ((asc >= 'a') && (asc <= 'f')) {
			int ret = asc - 97 + 10;
			return ret;
		} else {
			return asc - 48;
		}
	}

	/**
	 * Produces uppercase digits, for example 11 gives 'B'.
	 */
	private char bta(int asc) {
		if (asc > 9)
			return (char) ((asc - 10) + 65);
		else
			return (char) (asc + 48);
	}

	private String bcdTOascB(String s_bcd, int len) {
		char[] bcd = s_bcd.toCharArray();
		char[] asc = new char[len * 2];

		int i = 0;

		for (i = 0; i < len; i++) {
			asc[i * 2] = bta((bcd[i] >> 4) & 0x0f);
			asc[i * 2 + 1] = bta(bcd[i] & 0x0f);

		}

		return new String(asc);
	}

	/**
	 * Packs each hex pair into one character; an odd trailing digit is ignored.
	 */
	private String ascTObcdA(String s_asc) {
		char[] asc = s_asc.toCharArray();
		int j=s_asc.length();
		j=j/2;
		char[] bcd = new char[j];

		int i = 0;
		for (i = 0; i < j; i++) {
			int intA = atb(asc[i * 2]) * 16;
			int intB = atb(asc[i * 2 + 1]);
			int intAB = intA + intB;
			bcd[i] = (char) intAB;
		}

		return new String(bcd);
	}  

	///////////////////////////////////
	//  encrypt user id              //
	///////////////////////////////////

	private String EncUserID(String userID, String pinkey)
	{
		Des des = new Des();
		String lenField="";     //len  based on userID;
		String block="";
		String half="";
		String result="";
		String cipher="";
		int iLen=userID.length();

		// Builds a two-digit length prefix. A length of 7 gives "007" and keeps "07"; a length of
		// 12 gives "0012" and keeps "12". Lengths above 99 keep only their last two digits.
		lenField="00".concat(String.valueOf(iLen));
		int iLen1=lenField.length();
		block=lenField.substring(iLen1-2);

		// Pads with F to 16 characters and truncates, so only the first 14 characters of the user
		// ID are encrypted.
		block = block.concat(userID).concat("FFFFFFFFFFFFFF").substring(0,16);

		//first half
		half=block.substring(0,8);
		// Each 8-character half is encrypted separately in mode 1 with the PIN key packed into 8
		// bytes.
		cipher = des.des(half,ascTObcd(pinkey),1);
		result=cipher;

		//second half
		half=block.substring(8,16);
		cipher = des.des(half,ascTObcd(pinkey),1);
		result=result.concat(cipher);

		return result;
	}
	
	
	/////////////////////////////////////////////////
	//  decrypt user id                            //
	/////////////////////////////////////////////////

	private String DecUserID(String data, String pinkey)
	{
		Des des = new Des();
		String cipherPart="";
		String plain="";
		String lenStr="";
		String result="";
		String decoded="";

		//first half
		cipherPart=data.substring(0,16);
		// Each 16-character hex half is packed and decrypted in mode 0, so data must be at least
		// 32 characters long.
		plain=des.des(ascTObcd(cipherPart),ascTObcd(pinkey),0);
		decoded=plain;

		//second half
		cipherPart=data.substring(16,32);
		plain=des.des(ascTObcd(cipherPart),ascTObcd(pinkey),0);
		decoded=decoded.concat(plain);

		//get real userID length with len
		lenStr=decoded.substring(0,2);
		// The first two characters give the real length. For example, "071234567FFFFFFF" yields 7,
		// and the method returns "1234567" with the F padding dropped.
		int userLen=Integer.valueOf(lenStr);
		result = decoded.substring(2,userLen+2);

		return result;
	}

	/**
	 * Appends one line to log.txt in the working directory, opening and closing the file on each
	 * call, and prints the stack trace if writing fails.
	 */
	public static void doPrint(String msg) {
		try {
			PrintWriter printer = new PrintWriter(new FileWriter("./log.txt", true));
			printer.println(msg);
			printer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

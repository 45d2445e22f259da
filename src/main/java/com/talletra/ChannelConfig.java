/*
 * Loads channel settings from the bundled asset named channel into public static fields.
 * loadChannelConfig reads the whole asset into memory, XORs it with a repeating fixed key, then
 * parses the result with a DataInputStream in one fixed field order. It returns true on success
 * and false on any exception; fields read before a failure keep their new values, and the rest
 * keep their old ones.
 */
package com.talletra;

import lib.midp.compat.ui.GameImage;

import com.obvator.thor2enfree.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ChannelConfig
{
  public static int versionCode = 0;								//版本号
  public static String channelName = "";						//渠道名称
  public static String channelAppId = "";						//渠道APP_ID
  public static String channelAppKey = "";						//渠道APP_KEY
  public static String serverUrl = "";							//服务器URL
  public static String channelSecret = "";						//渠道密钥
  public static byte payMode = 0;								//支付模式
  public static byte reserved = 0;
  public static GameImage[] payItems = null;
  public static int[] payItemIds = null;
  public static boolean hasSubChannel = false;					//是否有子渠道
  public static String noticeTitle = "";
  public static String noticeText = "";
  public static int loginType = 0;
  public static String appName = "";
  public static boolean debugMode = false;						//DEBUG标志
  public static String[] payUrls = {"",""};
  public static byte screenMode = 0;
  public static byte orientation = 0;
  public static String extraInfo = "";
  public static boolean autoLogin = false;
  public static String splashText = "";							//闪屏显示文本
  
  //加载渠道配置信息（按异或密钥解密 channel 资源）
  public static boolean loadChannelConfig(){
	  try{
		  InputStream is = GameActivity.getInstance().getAssets().open("channel");
		  byte[] key = "CHANNEL_XOR_KEY".getBytes();
		  
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  byte[] buffer = new byte[2048];
		  int l = 0;
		  // read returns -1 at the end of the stream, which ends the copy.
		  while((l = is.read(buffer)) > 0){
			  baos.write(buffer,0,l);
		  }
		  byte[] values = baos.toByteArray();
		  baos.close();
		  for(int i=0; i<values.length; i++){
			  // Byte i is XORed with key[i % key.length], so the 15-byte key repeats over the
			  // data; applying the same XOR again restores the original bytes.
			  values[i] ^= key[i%key.length];
		  }
		  
		  ByteArrayInputStream bais = new ByteArrayInputStream(values);
		  DataInputStream dais = new DataInputStream(bais);
		  
		  //版本与基础信息
		  versionCode = dais.readShort();
		  hasSubChannel = dais.readByte()==1;
		  // Each string is read with readUTF, which takes a 2-byte length and then modified UTF-8;
		  // every field must appear in exactly this order to match the asset.
		  channelName = dais.readUTF();
		  
		  //渠道参数
		  if(hasSubChannel){
			  // These two are read only when the sub-channel byte was 1; otherwise they keep their
			  // previous values.
			  channelAppId = dais.readUTF();
			  channelAppKey = dais.readUTF();
		  }
		  serverUrl = dais.readUTF();
		  channelSecret = dais.readUTF();
		  
		  //游戏与程序信息
		  appName = dais.readUTF();
		  debugMode = dais.readByte()==1;
		  
		  payUrls[0] = dais.readUTF();
		  payUrls[1] = dais.readUTF();
		  
		  //支付商品定义
		  byte itemNum = dais.readByte();
		  payMode = dais.readByte();
		  // itemNum is a signed byte, so 0 or a raw value of 128 or more skips the item block and
		  // leaves payItems and payItemIds as they were.
		  if(itemNum>0){
			  payItems = new GameImage[itemNum];
			  payItemIds = new int[itemNum];
			  for(int i=0; i<itemNum; i++){
				  payItemIds[i] = dais.readInt();
				  // Each item is an int id, then an int byte count, then that many bytes decoded
				  // into an image; a negative count throws, and the method returns false.
				  int payDataSize = dais.readInt();
				  byte[] payData = new byte[payDataSize];
				  dais.read(payData);
				  payItems[i] = GameImage.createImage(payData, payDataSize);
			  }
		  }
		  noticeTitle = dais.readUTF();
		  noticeText = dais.readUTF();
		  loginType = dais.readByte();
		  splashText = dais.readUTF();
		  orientation = dais.readByte();
		  screenMode = dais.readByte();
		  extraInfo = dais.readUTF();
		  autoLogin = dais.readByte()==1;
		  
		  dais.close();
		  bais.close();
		  
		  return true;
	  }catch(Exception e){
		  e.printStackTrace();
		  return false;
	  }
  }
  
}

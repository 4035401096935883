package de.dalvarix.usbaudio.request;

/**
 * This abstract class contains basic constant to handle different types of control requests.
 */
public abstract class AbstractControlRequest 
{	
	// there are two request types used with the JUsb native interface:
	public final static short REQUEST_TYPE_GET_UNIT 	= 	161; 	// 	10100001
	/**
	 * These are USB bmRequestType values. SET differs from GET only in bit 7, the direction bit
	 * (161 = 128 + 33). The low bits select the recipient: 1 for interface, 2 for endpoint.
	 */
	public final static short REQUEST_TYPE_SET_UNIT 	= 	33; 	// 	00100001
	public final static short REQUEST_TYPE_GET_ENDPOINT = 	162; 	// 	10100010
	public final static short REQUEST_TYPE_SET_ENDPOINT = 	34; 	// 	00100010
	
	// there are different request codes, according to the (sub-)standards of the device
	// a) for version 1.0 (UA10):
	// --------------------------- 
	public final static short REQUEST_CODE_V1_SET_CUR = 0x01;
	/**
	 * Each V1 GET code is its SET code with bit 7 set, e.g. 0x81 = 0x80 | 0x01.
	 */
	public final static short REQUEST_CODE_V1_GET_CUR = 0x81;
	public final static short REQUEST_CODE_V1_SET_MIN = 0x02;
	public final static short REQUEST_CODE_V1_GET_MIN = 0x82;
	public final static short REQUEST_CODE_V1_SET_MAX = 0x03;
	public final static short REQUEST_CODE_V1_GET_MAX = 0x83;
	public final static short REQUEST_CODE_V1_SET_RES = 0x04;
	public final static short REQUEST_CODE_V1_GET_RES = 0x84;
	
	// b) for version 2.0 (UA20):
	// ---------------------------
	public final static short REQUEST_CODE_V2_SET_CUR = 0x01;
	/**
	 * The V2 codes reuse the values 0x01 and 0x02, so a code alone does not tell the versions
	 * apart.
	 */
	public final static short REQUEST_CODE_V2_SET_MIN = 0x02;
	
}

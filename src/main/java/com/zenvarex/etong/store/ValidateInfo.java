package com.zenvarex.etong.store;

public class ValidateInfo {
	/**验证结果 - 成功*/
	public static final int VERIFY_SUCCESS = 1;
	/**验证结果 - 失败*/
	public static final int VERIFY_ERROR = -1;
	
	/**ID */
	public int id;
	
	/**名称 */
	public String name;
	
	/**验证码(错误时，会提示提示码，比如-1) */
	public int verifyCode;
	
	/**验证提示语 */
	public String verifyMessage;
	
	/**域名 */
	public String domain;
	
}

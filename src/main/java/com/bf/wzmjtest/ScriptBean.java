/*
 * Takes a payment result string and tells SysFunc.onPayResult true only when it equals "success".
 */
package com.bf.wzmjtest;

import android.util.Log;

public class ScriptBean {
	private String pay;
	
	public void setPay(String _pay) {
		Log.v("debug","setPay:"+_pay);
		this.pay = _pay;
		if("success".equals(this.pay))
		{
			SysFunc.onPayResult(true);
		}
		else
		{
			SysFunc.onPayResult(false);
		}
	}
	public String getPay() {
		return pay;
	}
}

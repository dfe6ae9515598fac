/*
 * The template a voucher's source bill type is printed with (largesamplejson_tag).
 */
package kd.fi.aef.entity;

public class Printsample {
	private String billType;
	private String refbillsampleid;

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getRefbillsampleid() {
		return refbillsampleid;
	}

	public void setRefbillsampleid(String refbillsampleid) {
		this.refbillsampleid = refbillsampleid;
	}
}

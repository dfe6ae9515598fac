/*
 * A print template of a scheme entry (printtemplate_tag) and where it is enabled: 1
 * bas_manageprinttpl, 2 bos_manageprinttpl.
 */
package kd.fi.aef.entity;

public class PrintTemplate {
	private String templateNumber;
	private Integer printType;

	public String getTemplateNumber() {
		return templateNumber;
	}

	public void setTemplateNumber(String templateNumber) {
		this.templateNumber = templateNumber;
	}

	public Integer getPrintType() {
		return printType;
	}

	public void setPrintType(Integer printType) {
		this.printType = printType;
	}
}

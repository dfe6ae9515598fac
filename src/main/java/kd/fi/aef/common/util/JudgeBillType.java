/*
 * Tells reports from bills by their bill type number.
 */
package kd.fi.aef.common.util;

public class JudgeBillType {
	/** A finance report, such as gl_rpt_generalledger or fa_rpt_card. */
	public static boolean isFinaceRpt(String billType) {
		return billType != null && billType.contains("_rpt_");
	}

	/** The merged report of the merge-report page. */
	public static boolean isRptFrom(String billType) {
		return "aef_rpt".equals(billType);
	}
}

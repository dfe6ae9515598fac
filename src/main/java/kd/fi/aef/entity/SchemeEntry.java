/*
 * One archive scheme entry as it is run: what to archive (bill type, ids or period), how to print
 * it and where to upload it. The split gives one entry a batch of ids.
 */
package kd.fi.aef.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Cloneable lets Object.clone in copy work; without it clone throws.
 */
public class SchemeEntry implements Cloneable {
	private String billType;
	private long orgId;
	private String applicationId;
	private long schemeId;
	private String printsampleId;
	/**
	 * The print sample is used only when this is not null.
	 */
	private Integer printType;
	private String printTemplatetag;
	/**
	 * "1" archives the bill's attachments.
	 */
	private String archieveAttach;
	private String archieveProcessAttach;
	/**
	 * A JSON list of attachment keys.
	 */
	private String attachtabJson;
	private String pageId;
	private String uploadWay;
	private String dateField;
	/**
	 * A JSON object of field-to-value filters for bills; the merged report passes it as a print
	 * parameter.
	 */
	private String archiverange;
	/**
	 * Only its taxticcttype key is read.
	 */
	private String archiverangeReport;
	/**
	 * Maps a source bill type to the template it is printed with; null means none.
	 */
	private Map<String, String> refBillTempInfo;
	private Map<String, Printsample> refBillAllInfo;
	/**
	 * Never null; only copy replaces it, and getIds returns the live list.
	 */
	private List<Long> ids = new ArrayList<>();
	/**
	 * Stays 0 until the split sets it for a finance report; reportParams prints it.
	 */
	private long periodId;

	/** A copy that shares nothing but its plain values, for one batch. */
	public SchemeEntry copy(List<Long> batchIds) {
		try {
			SchemeEntry copy = (SchemeEntry) super.clone();
			copy.ids = new ArrayList<>(batchIds);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Reached only if clone refuses, which Cloneable prevents.
			throw new IllegalStateException(e);
		}
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	public String getPrintsampleId() {
		return printsampleId;
	}

	public void setPrintsampleId(String printsampleId) {
		this.printsampleId = printsampleId;
	}

	public Integer getPrintType() {
		return printType;
	}

	public void setPrintType(Integer printType) {
		this.printType = printType;
	}

	public String getPrintTemplatetag() {
		return printTemplatetag;
	}

	public void setPrintTemplatetag(String printTemplatetag) {
		this.printTemplatetag = printTemplatetag;
	}

	public String getArchieveAttach() {
		return archieveAttach;
	}

	public void setArchieveAttach(String archieveAttach) {
		this.archieveAttach = archieveAttach;
	}

	public void setArchieveProcessAttach(String archieveProcessAttach) {
		this.archieveProcessAttach = archieveProcessAttach;
	}

	public String getAttachtabJson() {
		return attachtabJson;
	}

	public void setAttachtabJson(String attachtabJson) {
		this.attachtabJson = attachtabJson;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getUploadWay() {
		return uploadWay;
	}

	public void setUploadWay(String uploadWay) {
		this.uploadWay = uploadWay;
	}

	public String getDateField() {
		return dateField;
	}

	public void setDateField(String dateField) {
		this.dateField = dateField;
	}

	public String getArchiverange() {
		return archiverange;
	}

	public void setArchiverange(String archiverange) {
		this.archiverange = archiverange;
	}

	public String getArchiverangeReport() {
		return archiverangeReport;
	}

	public void setArchiverangeReport(String archiverangeReport) {
		this.archiverangeReport = archiverangeReport;
	}

	public Map<String, String> getRefBillTempInfo() {
		return refBillTempInfo;
	}

	public void setRefBillTempInfo(Map<String, String> refBillTempInfo) {
		this.refBillTempInfo = refBillTempInfo;
	}

	public void setRefBillAllInfo(Map<String, Printsample> refBillAllInfo) {
		this.refBillAllInfo = refBillAllInfo;
	}

	public List<Long> getIds() {
		return ids;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}
}

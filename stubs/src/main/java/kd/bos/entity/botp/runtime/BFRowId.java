/*
 * Stand-in for the host platform's business-flow row id: the entity's table id and the bill id.
 */
package kd.bos.entity.botp.runtime;

public class BFRowId {
	private final long mainTableId;
	private final Long billId;

	public BFRowId(long mainTableId, Long billId) {
		this.mainTableId = mainTableId;
		this.billId = billId;
	}

	public long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}
}

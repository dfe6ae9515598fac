/*
 * Stand-in for the host platform's business-flow node: a bill and its source nodes.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {
	private final BFRowId rowId;
	private final List<BFRowLinkUpNode> sourceNodes = new ArrayList<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	public List<BFRowLinkUpNode> findAllSourceNodes() {
		return sourceNodes;
	}
}

/*
 * Stand-in for the host platform's business-flow tracker: one node a bill, its source nodes
 * found from the store's botp_link rows (sourceentity, sourcebillid, targetentity, targetbillid),
 * recursively.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
	/**
	 * entryKey is ignored here, and each node stands for a whole bill rather than an entry row.
	 */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds) {
		List<BFRowLinkUpNode> nodes = new ArrayList<>();
		for (Long billId : billIds) {
			nodes.add(node(entity, billId, new HashSet<>()));
		}
		return nodes;
	}

	private static BFRowLinkUpNode node(String entity, Long billId, Set<String> path) {
		BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(ConvertMetaServiceHelper.tableIdOf(entity), billId));
		if (path.add(entity + billId)) {
			QFilter filter = new QFilter("targetentity", "=", entity).and("targetbillid", "=", billId);
			for (DynamicObject link : QueryServiceHelper.query("botp_link", "sourceentity,sourcebillid", filter.toArray())) {
				node.findAllSourceNodes().add(node(link.getString("sourceentity"), link.getLong("sourcebillid"), path));
			}
			path.remove(entity + billId);
		}
		return node;
	}
}

/*
 * Where archived documents go, one implementation an upload way.
 */
package kd.fi.aef.logic.output;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.threads.ThreadPool;

public interface IDocumentServerHandler {
	/** Reads the server configuration. */
	void initServer() throws Exception;

	/** Stores one bill's documents, by name. */
	void upload(String billType, Long billId, Map<String, byte[]> documents) throws Exception;

	/** Removes one bill's documents; false when they could not be removed. */
	boolean remove(String billType, Long billId) throws Exception;

	/**
	 * Removes the documents of the archive records ids of entity type and deletes the reversed
	 * records; a failure adds an Error info and sets success false. Gives the reversed ids.
	 */
	List<Long> reverse(List<Long> ids, OperationResult result, String type);

	/** Reverses one batch of archive records into result, counting the bills. */
	OperationResult executeReveral(List<Long> ids, OperationResult result, MainEntityType type, OperateOption option,
			ThreadPool pool);
}

/*
 * Keeps the SysParamConfig cache in step with saved aef_sysparam records. Before the transaction,
 * each saved record's currently stored key is looked up by id and evicted, so a renamed key leaves
 * no stale entry. After the transaction, the new key and value are put into the cache. A
 * SysParamSaveValidator is registered to check each save.
 */
package fi.evtezo.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.validate.SysParamSaveValidator;

/**
 * 系统参数保存操作插件
 *
 */
public class SysParamSaveOp extends AbstractOperationServicePlugIn {

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    // 系统参数保存校验器
    e.addValidator(new SysParamSaveValidator());
  }
  
  @Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dataEntity : dataEntities)
			this.clearCache(dataEntity);
	}
  
  private void clearCache(DynamicObject dataEntity) {
		// A null or zero id means the record is not stored yet, so there is no old key to evict.
		Long id = (Long)dataEntity.getPkValue();
		if (null != id && 0 != id) {
			QFilter idQFilter = new QFilter("id", "=", id);
			DynamicObject old = QueryServiceHelper.queryOne("aef_sysparam", "id,key", new QFilter[] { idQFilter });
			if (null != old) {
				String oldKey = old.getString("key");
				if (null != oldKey)
					SysParamConfig.remove(oldKey);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dataEntity : dataEntities) {
			String key = dataEntity.getString("key");
			String value = dataEntity.getString("value");
			// Blank keys are skipped, so nothing is cached under an empty key; the value itself
			// may be null.
			if (StringUtils.isNotBlank(key))
				SysParamConfig.put(key, value);
		}
	}

}

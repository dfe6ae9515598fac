/*
 * Checks system parameter records before they are saved. Each record needs a non-blank key and
 * value, and its key must not belong to another stored aef_sysparam record. Two specific keys also
 * have rules on their values. Entities are checked one at a time, and the first rule that fails
 * adds an error message and returns from validate.
 */
package kd.fi.aef.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数保存校验器
 */
public class SysParamSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 逻辑：
        // 1、key和value不能为空
        // 2、key不能与其他参数重复
        // 3、特定参数的取值校验
        for (ExtendedDataEntity extendedDataEntity: this.dataEntities){
            String key = (String) extendedDataEntity.getValue("key");
            String value = (String) extendedDataEntity.getValue("value");
            if (StringUtils.isBlank(key)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("key不能为空。", "SysParamSaveValidator_0", "fi-aef-opplugin", new Object[0]));
                return;
            }
            if (StringUtils.isBlank(value)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("value不能为空。", "SysParamSaveValidator_1", "fi-aef-opplugin", new Object[0]));
                return;
            }

            // getBillPkId is cast to Long. When it is null or 0, isKeyExists drops the
            // self-exclusion, so a new unsaved record is compared against every stored key.
            boolean exists = isKeyExists((Long) extendedDataEntity.getBillPkId(), key);
            if (exists) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("key：[%s]已存在。", "SysParamSaveValidator_2", "fi-aef-opplugin", new Object[0]), key));
                return;
            }

            // The check runs only when Boolean.parseBoolean reads the value as true, ignoring
            // case. "false" or any other text skips it.
            if ("controlperiodselect".equals(key) && Boolean.parseBoolean(value)) {
                // 存在启用的、财务类型的、智能方案归档当期的归档方案时，不允许切换参数
                QFilter archivetypeFilter = new QFilter("archivetype", "=", "finance");
                QFilter aiarchiveFilter = new QFilter("entryentity.aiarchive", "=", "3");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // exists is true when at least one aef_archivescheme record matches all three
                // filters together, for example an enabled finance scheme with an entry whose
                // aiarchive is "3".
                boolean exist = QueryServiceHelper.exists(
                        "aef_archivescheme",
                        new QFilter[]{archivetypeFilter, aiarchiveFilter, enableFilter});
                if (exist) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("切换后财务类型的归档方案不支持智能方案归档当期，请先修改方案再切换参数。", "SysParamSaveValidator_3", "fi-aef-opplugin", new Object[0]));
                    return;
                }
            } else if ("fi.evtezo.archive.archiveorgslimitsize".equals(key)) {
                //“归档组织”数 校验
                int orgLimitSize = 0;
                // Any parse failure is reported as not a number, such as "12a" or a value beyond
                // int range.
                try {
                    orgLimitSize = Integer.parseInt(value);
                } catch (Exception e) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“归档组织”数必须是数字。", "SysParamSaveValidator_5", "fi-aef-opplugin", new Object[0]));
                    return;
                }
                // The accepted range is 1 to 1000 inclusive: "0" fails here, "1001" fails in the
                // next check, and "1000" passes.
                if (orgLimitSize < 1) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“归档组织”数最小为1。", "SysParamSaveValidator_6", "fi-aef-opplugin", new Object[0]));
                    return;
                }
                if (orgLimitSize > 1000) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“归档组织”数最大为1000。", "SysParamSaveValidator_7", "fi-aef-opplugin", new Object[0]));
                    return;
                }
            }
        }


    }

    /**
     * 根据key判断参数是否已存在
     *
     * @param id  当前单据id
     * @param key 关键字
     * @return 是否存在
     */
    private boolean isKeyExists(Long id, String key) {
        QFilter qFilter = new QFilter("key", "=", key);
        //如果id有值，则需要排除当前单据
        if (null != id && 0 != id) {
            // Excluding the record's own id lets an existing parameter be saved again with its
            // unchanged key without matching itself.
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists("aef_sysparam", qFilter.toArray());
    }


}

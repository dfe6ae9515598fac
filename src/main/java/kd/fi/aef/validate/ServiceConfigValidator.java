/*
 * Validates the service configuration before save. Only one configuration record may exist. Upload
 * ways "1", "3" and "6" need an address and a port from 0 to 65535, and ways "3" and "6" also need
 * a request method, user name and password. Each failed check adds one error and returns from
 * validate, so later entities in the batch are not checked.
 */
package kd.fi.aef.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 服务配置保存校验
 *
 */
public class ServiceConfigValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			Long id = Long.valueOf(dataEntity.getValue("id") + "");
			// id不等于当前的id
			QFilter qFilter = new QFilter("id", "!=", id);
			// Any row whose id differs from this entity's id means a configuration already exists,
			// so saving a second one is refused.
			DynamicObject dyn = QueryServiceHelper.queryOne("aef_serviceconfig", "id", new QFilter[] { qFilter });
			if (null != dyn) {
				addErrorMessage(dataEntity, ResManager.loadKDString("已存在服务器配置信息。",
								"ServiceConfigValidator_0", "fi-aef-opplugin", new Object[0]));
				return;
			}
			String uploadWay = (String) dataEntity.getValue("uploadway");
			if ("1".equals(uploadWay) || "3".equals(uploadWay) || "6".equals(uploadWay)) {
				String str = (String) dataEntity.getValue("serviceip");
				if (StringUtils.isEmpty(str)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("请填写服务器地址。",
							"ServiceConfigValidator_4", "fi-aef-opplugin", new Object[0]));
					return;
				}
				try {
					if (StringUtils.isEmpty((String) dataEntity.getValue("serviceport"))) {
						addErrorMessage(dataEntity, ResManager.loadKDString("请输入“端口”。",
								"ServiceConfigValidator_6", "fi-aef-opplugin", new Object[0]));
						return;
					}
					// A non-numeric port is caught below and gets the same message as an
					// out-of-range port. For example, "8080" passes, while "70000" and "abc" both
					// fail.
					int port = Integer.parseInt((String) dataEntity.getValue("serviceport"));
					if (!(port >= 0 && port <= 65535)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("端口填写不正确。",
								"ServiceConfigValidator_3", "fi-aef-opplugin", new Object[0]));
						return;
					}
				} catch (NumberFormatException e) {
					addErrorMessage(dataEntity, ResManager.loadKDString("端口填写不正确。",
							"ServiceConfigValidator_3", "fi-aef-opplugin", new Object[0]));
					return;
				}
			}
			// These checks only run after the address and port checks above have passed for ways
			// "3" and "6".
			if ("3".equals(uploadWay) || "6".equals(uploadWay)) {
				String str = (String) dataEntity.getValue("requestway");
				if (StringUtils.isEmpty(str)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("请填写“请求方式”。",
							"ServiceConfigValidator_10", "fi-aef-opplugin", new Object[0]));
					return;
				}
				str = (String) dataEntity.getValue("username");
				if (StringUtils.isEmpty(str)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("请输入“用户名”。",
							"ServiceConfigValidator_7", "fi-aef-opplugin", new Object[0]));
					return;
				}
				str = (String) dataEntity.getValue("password");
				if (StringUtils.isEmpty(str)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("请输入密码。",
							"ServiceConfigValidator_8", "fi-aef-opplugin", new Object[0]));
					return;
				}
			}
		}
	}
}

/*
 * Stand-in for the host platform's print renderer: a bill or a report becomes a plain text
 * listing of the template and the row's fields or the parameters.
 */
package kd.bos.servicehelper.print;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrintServiceHelper {
	public static byte[] printBill(String entity, Object pk, String templateNumber) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
		if (bill == null) {
			throw new KDBizException("print: no " + entity + " " + pk);
		}
		return listing(templateNumber, entity, bill.getValues());
	}

	public static byte[] printReport(String entity, Map<String, ?> params) {
		return listing(entity, entity, params);
	}

	private static byte[] listing(String template, String entity, Map<String, ?> fields) {
		StringBuilder text = new StringBuilder("template ").append(template).append('\n').append(entity).append('\n');
		fields.forEach((k, v) -> text.append(k).append(": ").append(v).append('\n'));
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}
}

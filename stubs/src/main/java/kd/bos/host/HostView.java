/*
 * Stand-in for the host platform's list or bill view: records each call a form operation makes
 * on it (a form: its id, show type and custom parameters).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public abstract class HostView implements IFormView {
	private final List<String> calls = new ArrayList<>();
	private final List<FormShowParameter> forms = new ArrayList<>();

	public List<String> getCalls() {
		return calls;
	}

	public List<FormShowParameter> getForms() {
		return forms;
	}

	public void showTipNotification(String message) {
		calls.add("showTipNotification(" + message + ")");
	}

	public void openUrl(String url) {
		calls.add("openUrl(" + url + ")");
	}

	public void showForm(FormShowParameter parameter) {
		forms.add(parameter);
		Map<String, Object> params = new LinkedHashMap<>();
		parameter.getCustomParams().forEach((key, value) -> params.put(key, decoded(value)));
		calls.add("showForm(" + parameter.getFormId() + ", " + parameter.getOpenStyle().getShowType() + ", " + params + ")");
	}

	/** A Base64 serialized value is shown as what it holds. */
	private static Object decoded(Object value) {
		try {
			return value instanceof String ? "base64:" + SerializationUtils.deSerializeFromBase64((String) value) : value;
		} catch (RuntimeException e) {
			return value;
		}
	}

	/** A list view with these rows selected. */
	public static ListView list(Object... selectedPks) {
		return new ListView(selectedPks);
	}

	/** A bill view showing the bill of this pk. */
	public static BillView bill(Object pk) {
		return new BillView(pk);
	}

	public static class ListView extends HostView implements IListView {
		private final List<ListSelectedRow> rows;

		ListView(Object[] pks) {
			rows = Arrays.stream(pks).map(ListSelectedRow::new).collect(Collectors.toList());
		}

		@Override
		public List<ListSelectedRow> getSelectedRows() {
			return rows;
		}

		@Override
		public Object getModel() {
			return null;
		}
	}

	public static class BillView extends HostView implements IBillView {
		private final Object pk;

		BillView(Object pk) {
			this.pk = pk;
		}

		@Override
		public Object getModel() {
			return (IBillModel) () -> pk;
		}
	}
}

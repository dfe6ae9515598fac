/*
 * Stand-in for the host platform's permission service: a user with no perm_userorg rows has
 * every org, otherwise exactly those orgs.
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	public static HasPermOrgResult getUserHasPermOrgs(long userId) {
		List<Long> orgs = QueryServiceHelper.query("perm_userorg", "user,org", new QFilter("user", "=", userId).toArray())
				.stream().map(row -> row.getLong("org")).collect(Collectors.toList());
		return new HasPermOrgResult(orgs.isEmpty(), orgs);
	}

	public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
		return getUserHasPermOrgs(userId);
	}
}

/*
 * Summary of which sign-in options a set of user lists offers: local and Active Directory as
 * flags, and every other account service type as a group of service references.
 * hasSingleServiceType decides whether exactly one option exists. resolveAccountService must be
 * called only when that holds, and turns that option into a ResolvedAccountService. Groups must be
 * non-null, since hasSingleServiceType reads it directly.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.service;

import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;

import java.util.List;
import java.util.UUID;

public final class LoginCapabilities {

	private final boolean selfRegistrationEnabled;

	private final boolean localEnabled;

	private final boolean activeDirectoryEnabled;

	/**
	 * Stored as passed, not copied; getGroups returns this same list.
	 */
	private final List<ServiceGroup> groups;

	public LoginCapabilities(boolean selfRegistrationEnabled, boolean localEnabled, boolean activeDirectoryEnabled, List<ServiceGroup> groups) {
		this.selfRegistrationEnabled = selfRegistrationEnabled;
		this.localEnabled = localEnabled;
		this.activeDirectoryEnabled = activeDirectoryEnabled;
		this.groups = groups;
	}

	public boolean isSelfRegistrationEnabled() {
		return this.selfRegistrationEnabled;
	}

	public boolean isLocalEnabled() {
		return this.localEnabled;
	}

	public boolean isActiveDirectoryEnabled() {
		return this.activeDirectoryEnabled;
	}

	public List<ServiceGroup> getGroups() {
		return this.groups;
	}

	/**
	 * Examples: no groups and local only gives true; no groups with both local and Active
	 * Directory gives false; one group with one ref and both flags off gives true; one group with
	 * two refs gives false; any group plus a flag gives false.
	 */
	public boolean hasSingleServiceType() {
		if (groups.isEmpty()) {
			// only known account service type are available
			if (localEnabled && !activeDirectoryEnabled) {
				return true;
			}
			else if (!localEnabled && activeDirectoryEnabled) {
				return true;
			}
		}

		// exactly one external account service type is available
		// and single service instance is available
		if (groups.size() == 1 && !localEnabled && !activeDirectoryEnabled) {
			// A group may hold refs from several user lists, so one group alone is not enough.
			return groups.get(0).getServices().size() == 1;
		}

		return false;
	}

	public ResolvedAccountService resolveAccountService() {
		if (!hasSingleServiceType()) {
			throw new IllegalStateException("Cant calculate account service type");
		}

		// Once hasSingleServiceType has held, only one of these branches can match.
		if (localEnabled) {
			return new ResolvedAccountService() {
				@Override
				public UUID getUserListId() {
					// Built-in types carry no user list entry, so getUserListId is unsupported and
					// serviceId is null.
					throw new UnsupportedOperationException();
				}

				@Override
				public AccountServiceType serviceType() {
					return AccountServiceType.LOCAL;
				}

				@Override
				public String serviceId() {
					return null;
				}
			};
		}

		if (activeDirectoryEnabled) {
			// Like the local case, this carries no service id and no user list.
			return new ResolvedAccountService() {
				@Override
				public UUID getUserListId() {
					throw new UnsupportedOperationException();
				}

				@Override
				public AccountServiceType serviceType() {
					return AccountServiceType.ACTIVE_DIRECTORY;
				}

				@Override
				public String serviceId() {
					return null;
				}
			};
		}

		// Reached only with one group holding one ref; both are read once, when the anonymous
		// object is created.
		return new ResolvedAccountService() {

			final ServiceGroup group = groups.get(0);
			final ServiceRef ref = group.getServices().get(0);

			@Override
			public AccountServiceType serviceType() {
				return group.getServiceType();
			}

			@Override
			public String serviceId() {
				return ref.getServiceId();
			}

			@Override
			public UUID getUserListId() {
				return ref.getUserListId();
			}
		};
	}

	public static class ServiceGroup {
		private final AccountServiceType serviceType;
		private final List<ServiceRef> services;

		public ServiceGroup(AccountServiceType serviceType, List<ServiceRef> services) {
			this.serviceType = serviceType;
			this.services = services;
		}

		public AccountServiceType getServiceType() {
			return serviceType;
		}
		public List<ServiceRef> getServices() {
			return services;
		}
	}

	public static class ServiceRef {
		private final UUID userListId;
		private final String serviceId;

		public ServiceRef(UUID userListId, String serviceId) {
			this.userListId = userListId;
			// A null service id becomes an empty string, so getServiceId never returns null.
			this.serviceId = serviceId == null ? "" : serviceId;
		}

		public UUID getUserListId() {
			return userListId;
		}

		public String getServiceId() {
			return serviceId;
		}
	}

	/**
	 * The single account service to sign in with, and the user list that offers it.
	 */
	public interface ResolvedAccountService extends IAccountServiceType {
		public UUID getUserListId();
	}
}

/*
 * Builds LoginCapabilities from a list of user list ids. Each id is looked up through the locator.
 * Each enabled account service capability of each list then sets the local flag or the Active
 * Directory flag, or goes into a per-type group of service references. Self-registration comes
 * from the list whose id matches the given default.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.service;

import com.e1c.g5rt.server.authmanager.webapp.internal.service.LoginCapabilities.ServiceGroup;
import com.e1c.g5rt.server.authmanager.webapp.internal.service.LoginCapabilities.ServiceRef;
import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.e1c.g5rt.usermanager.api.IAccountServiceCapabilities;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserManagerUserListLocator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AuthManager.LoginCapabilitiesService")
public final class LoginCapabilitiesService {

	@Autowired
	private IUserManagerUserListLocator userListLocator;

	public LoginCapabilities resolveCapabilities(List<UUID> userListIds, UUID userListId) {

		// The stream is lazy, so lookups run only as collectCapabilities advances the iterator; an
		// unknown id makes orElseThrow throw NoSuchElementException and aborts the whole call.
		Stream<IUserList> userListStream = userListIds.stream()
				.map(id -> userListLocator.findById(id).orElseThrow());

		return collectCapabilities(userListStream.iterator(), userListId);
	}

	private LoginCapabilities collectCapabilities(Iterator<IUserList> userListIterator, UUID defaultUserListId) {
		boolean selfRegistration = false;
		boolean localEnabled = false;
		boolean activeDirectoryEnabled = false;
		Map<AccountServiceType, ServiceGroup> serviceGroups = new EnumMap<>(AccountServiceType.class);

		while (userListIterator.hasNext()) {
			IUserList userList = userListIterator.next();
			// The default id must be non-null. If it matches no list, self-registration stays
			// false; if it appears more than once, the last match wins.
			if (defaultUserListId.equals(userList.id())) {
				selfRegistration = userList.capabilities().selfRegistration().isEnabled();
			}
			Set<? extends IAccountServiceCapabilities> accountServiceCapabilities = userList.accountServiceCapabilities();
			for (IAccountServiceCapabilities accountServiceCapability: accountServiceCapabilities) {
				if (!accountServiceCapability.isEnabled()) {
					continue;
				}
				AccountServiceType serviceType = accountServiceCapability.accountServiceType().serviceType();
				if (serviceType == AccountServiceType.LOCAL) {
					// Make sense to have local enabled only for default user list
					// According to current interface.
					// Anyhow set flag from any user list.
					localEnabled = true;
				} else if (serviceType == AccountServiceType.ACTIVE_DIRECTORY) {
					// External account service available in any user list.
					activeDirectoryEnabled = true;
				} else {
					// Refs of one type from different lists accumulate in one group, duplicates
					// included; type X enabled in lists A and B gives one group with two refs, so
					// it is not a single service type.
					List<ServiceRef> serviceRefs = serviceGroups
							.getOrDefault(serviceType, new ServiceGroup(serviceType, new ArrayList<>()))
							.getServices();
					ServiceRef ref = new ServiceRef(
							userList.id(),
							accountServiceCapability.accountServiceType().serviceId()
					);
					serviceRefs.add(ref);
					serviceGroups.put(serviceType, new ServiceGroup(serviceType, serviceRefs));
				}
			}
		}

		// EnumMap iterates in enum declaration order, so groups come out in that order rather than
		// in discovery order.
		return new LoginCapabilities(selfRegistration, localEnabled, activeDirectoryEnabled, new ArrayList<>(serviceGroups.values()));
	}

}

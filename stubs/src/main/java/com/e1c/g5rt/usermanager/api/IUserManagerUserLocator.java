package com.e1c.g5rt.usermanager.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in for the user manager API: finds users; each finder searches the given user lists in order.
 */
public interface IUserManagerUserLocator {

    Optional<IUser> findById(UUID userId, UUID userListId);

    Optional<IUser> findByLogin(String login, List<UUID> userListIds);

    Optional<IUser> findByEmail(String email, List<UUID> userListIds);

    Optional<IUser> findByTelephone(String telephone, List<UUID> userListIds);

    Optional<IUser> findByDevice(String deviceId, List<UUID> userListIds);

    Optional<IUser> findByAccount(String accountId, IAccountServiceType accountServiceType, List<UUID> userListIds);
}

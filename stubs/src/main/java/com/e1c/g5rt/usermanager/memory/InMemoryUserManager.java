package com.e1c.g5rt.usermanager.memory;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.usermanager.api.AccountServiceType;
import com.e1c.g5rt.usermanager.api.DevicePublicKeyType;
import com.e1c.g5rt.usermanager.api.IAccountServiceCapabilities;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;
import com.e1c.g5rt.usermanager.api.ICasAccountServiceCapabilities;
import com.e1c.g5rt.usermanager.api.IEsiaAccountServiceCapabilities;
import com.e1c.g5rt.usermanager.api.IPasswordAuthentication;
import com.e1c.g5rt.usermanager.api.ISecondFactorAuthentication;
import com.e1c.g5rt.usermanager.api.ISelfRegistration;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserActivation;
import com.e1c.g5rt.usermanager.api.IUserDevice;
import com.e1c.g5rt.usermanager.api.IUserDeviceRegistration;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserListCapabilities;
import com.e1c.g5rt.usermanager.api.IUserListGateway;
import com.e1c.g5rt.usermanager.api.IUserLocalAccount;
import com.e1c.g5rt.usermanager.api.IUserManager;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.usermanager.api.IUserManagerUserListLocator;
import com.e1c.g5rt.usermanager.api.IUserManagerUserLocator;
import com.e1c.g5rt.usermanager.api.SecondFactorType;
import com.e1c.g5rt.usermanager.api.UserActivationType;
import com.e1c.g5rt.usermanager.api.UserAlreadyExistsException;
import com.e1c.g5rt.usermanager.api.UserListNotFoundException;
import com.e1c.g5rt.usermanager.api.UserNotFoundException;
import com.e1c.g5rt.usermanager.api.UserValidationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the user manager: user lists and users kept in memory, seeded from a JSON data file
 * ({@link #load(String)}). Finders hand out copies; {@link #updateUser(IUser)} stores a changed copy.
 * Passwords and PIN codes are kept as salted SHA-256 hashes. All access is synchronized on the manager.
 */
public final class InMemoryUserManager
        implements IUserManagerFacade, IUserManager, IUserManagerUserLocator, IUserManagerUserListLocator {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecondFactor NO_SECOND_FACTOR = new SecondFactor(false, null);

    private final Map<UUID, UserList> lists;
    /** Users by list id, then by user id. */
    private final Map<UUID, Map<UUID, User>> users = new HashMap<>();

    private InMemoryUserManager(Map<UUID, UserList> lists) {
        this.lists = lists;
        lists.keySet().forEach(id -> users.put(id, new LinkedHashMap<>()));
    }

    /**
     * Reads user lists and users from JSON (placeholders already resolved by the caller); seed passwords
     * and PIN codes are given in plain text and hashed here.
     *
     * @throws IllegalArgumentException when the JSON does not fit the data format
     */
    public static InMemoryUserManager load(String json) {
        Data data;
        try {
            data = new ObjectMapper().readValue(json, Data.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Malformed user manager data: " + e.getOriginalMessage(), e);
        }
        Map<UUID, UserList> lists = new LinkedHashMap<>();
        data.userLists().forEach(dto -> lists.put(dto.id(), dto.toUserList()));
        InMemoryUserManager manager = new InMemoryUserManager(Collections.unmodifiableMap(lists));
        for (ListDto dto : data.userLists()) {
            for (UserDto user : orEmpty(dto.users())) {
                manager.users.get(dto.id()).put(user.id(), user.toUser(lists.get(dto.id())));
            }
        }
        return manager;
    }

    @Override
    public IUserManagerUserLocator userLocator() {
        return this;
    }

    @Override
    public IUserManagerUserListLocator userListLocator() {
        return this;
    }

    @Override
    public IUserManager userManager() {
        return this;
    }

    @Override
    public Optional<IUserList> findById(UUID userListId) {
        return Optional.ofNullable(lists.get(userListId));
    }

    @Override
    public synchronized Optional<IUser> findById(UUID userId, UUID userListId) {
        return Optional.ofNullable(users.getOrDefault(userListId, Map.of()).get(userId)).map(User::copy);
    }

    @Override
    public Optional<IUser> findByLogin(String login, List<UUID> userListIds) {
        return findLocal(userListIds, account -> account.login.equalsIgnoreCase(login));
    }

    @Override
    public Optional<IUser> findByEmail(String email, List<UUID> userListIds) {
        return findLocal(userListIds, account -> email.equalsIgnoreCase(account.email));
    }

    @Override
    public Optional<IUser> findByTelephone(String telephone, List<UUID> userListIds) {
        return findLocal(userListIds, account -> sameTelephone(telephone, account.telephone));
    }

    @Override
    public Optional<IUser> findByDevice(String deviceId, List<UUID> userListIds) {
        return findLocal(userListIds, account -> account.devices.containsKey(deviceId));
    }

    @Override
    public Optional<IUser> findByAccount(String accountId, IAccountServiceType accountServiceType,
            List<UUID> userListIds) {
        ServiceType key = ServiceType.of(accountServiceType);
        return find(userListIds, user -> accountId.equals(user.accounts.get(key)));
    }

    @Override
    public synchronized void updateUser(IUser user) {
        if (!(user instanceof User changed)) {
            throw new UserValidationException("The user was not made by this user manager");
        }
        Map<UUID, User> listUsers = users.get(changed.list.id());
        if (listUsers == null || !listUsers.containsKey(changed.id)) {
            throw new UserNotFoundException("No user " + changed.id + " in user list " + changed.list.id());
        }
        checkUnique(listUsers, changed);
        listUsers.put(changed.id, changed.copy());
    }

    @Override
    public synchronized IUser createLocalUser(UUID userListId, String login, String password,
            @Nullable String telephone, @Nullable String email) {
        if (login == null || login.isBlank()) {
            throw new UserValidationException("The login is empty");
        }
        LocalAccount account = new LocalAccount(login.trim());
        account.password = Secret.of(password);
        account.setTelephone(telephone);
        account.setEmail(email);
        return add(new User(UUID.randomUUID(), list(userListId), login.trim(), account, NO_SECOND_FACTOR));
    }

    @Override
    public synchronized IUser createUser(UUID userListId, String name) {
        return add(new User(UUID.randomUUID(), list(userListId), name, null, NO_SECOND_FACTOR));
    }

    private IUser add(User user) {
        Map<UUID, User> listUsers = users.get(user.list.id());
        checkUnique(listUsers, user);
        listUsers.put(user.id, user);
        return user.copy();
    }

    private UserList list(UUID userListId) {
        UserList list = lists.get(userListId);
        if (list == null) {
            throw new UserListNotFoundException("No user list " + userListId);
        }
        return list;
    }

    private Optional<IUser> findLocal(List<UUID> userListIds, Predicate<LocalAccount> test) {
        return find(userListIds, user -> user.local != null && test.test(user.local));
    }

    private synchronized Optional<IUser> find(List<UUID> userListIds, Predicate<User> test) {
        for (UUID listId : userListIds) {
            for (User user : users.getOrDefault(listId, Map.of()).values()) {
                if (test.test(user)) {
                    return Optional.of(user.copy());
                }
            }
        }
        return Optional.empty();
    }

    private static void checkUnique(Map<UUID, User> listUsers, User user) {
        if (user.local == null) {
            return;
        }
        for (User other : listUsers.values()) {
            if (!other.id.equals(user.id) && other.local != null && user.local.clashesWith(other.local)) {
                throw new UserAlreadyExistsException("User " + other.local.login
                        + " already has the login, e-mail or telephone of " + user.local.login);
            }
        }
    }

    private static boolean sameTelephone(@Nullable String one, @Nullable String other) {
        String digits = one == null ? "" : one.replaceAll("\\D", "");
        return !digits.isEmpty() && other != null && digits.equals(other.replaceAll("\\D", ""));
    }

    @Nullable
    private static String blankToNull(@Nullable String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }

    private static <T> List<T> orEmpty(@Nullable List<T> list) {
        return list == null ? List.of() : list;
    }

    // Model

    /** Names an account service; a missing service id is the default one (""). */
    private record ServiceType(AccountServiceType serviceType, String serviceId) implements IAccountServiceType {
        ServiceType {
            serviceId = serviceId == null ? "" : serviceId;
        }

        static ServiceType of(IAccountServiceType type) {
            return new ServiceType(type.serviceType(), type.serviceId());
        }
    }

    /** An account service without settings of its own (LOCAL, ACTIVE_DIRECTORY). */
    private record PlainService(IAccountServiceType accountServiceType, boolean isEnabled)
            implements IAccountServiceCapabilities {
    }

    /** A CAS account service. */
    private record CasService(IAccountServiceType accountServiceType, boolean isEnabled, String serverUrl)
            implements ICasAccountServiceCapabilities {
    }

    /** An ESIA account service. */
    private record EsiaService(IAccountServiceType accountServiceType, boolean isEnabled, String clientId,
            String authorizationUrl, List<String> scopes) implements IEsiaAccountServiceCapabilities {
    }

    /** An SMS or mail gateway of a list (also its form in the data file). */
    private record Gateway(String name) implements IUserListGateway {
    }

    /** One activation channel of a list. */
    private record Activation(UserActivationType activationType, boolean isEnabled) implements IUserActivation {
    }

    /** Self-registration setting of a list. */
    private record SelfRegistration(boolean isEnabled) implements ISelfRegistration {
    }

    /** Capabilities of a list. */
    private record Capabilities(ISelfRegistration selfRegistration, @Nullable IUserListGateway prioritySmtpGateway,
            @Nullable IUserListGateway prioritySmsGateway, List<IUserActivation> activations)
            implements IUserListCapabilities {
    }

    /** A user list; immutable. */
    private record UserList(UUID id, Set<IAccountServiceCapabilities> accountServiceCapabilities,
            IUserListCapabilities capabilities) implements IUserList {
    }

    /** Second factor setting of a user (also its form in the data file). */
    private record SecondFactor(boolean useAlways, @Nullable SecondFactorType type)
            implements ISecondFactorAuthentication {
        @Override
        public boolean isUseAlways() {
            return useAlways;
        }
    }

    /** A salted SHA-256 hash of a password or PIN code. */
    private record Secret(byte[] salt, byte[] hash) {
        @Nullable
        static Secret of(@Nullable String plain) {
            if (plain == null) {
                return null;
            }
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            return new Secret(salt, digest(salt, plain));
        }

        boolean matches(@Nullable String plain) {
            return plain != null && MessageDigest.isEqual(hash, digest(salt, plain));
        }

        private static byte[] digest(byte[] salt, String plain) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(salt);
                return sha.digest(plain.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A device of a local account (kept under its id) with its public keys. */
    private record Device(Map<DevicePublicKeyType, ByteString> keys) implements IUserDevice {
        Device() {
            this(new EnumMap<>(DevicePublicKeyType.class));
        }

        Device copy() {
            return new Device(new EnumMap<>(keys));
        }

        @Override
        public boolean isRegisteredBy(DevicePublicKeyType type) {
            return keys.containsKey(type);
        }

        @Override
        public Optional<ByteString> publicKey(DevicePublicKeyType type) {
            return Optional.ofNullable(keys.get(type));
        }
    }

    /** A user; each caller works on its own copy. */
    private static final class User implements IUser {
        private final UUID id;
        private final UserList list;
        private final String name;
        @Nullable
        private final LocalAccount local;
        private final SecondFactor secondFactor;
        /** Linked external account ids by account service. */
        private final Map<ServiceType, String> accounts = new HashMap<>();

        User(UUID id, UserList list, String name, @Nullable LocalAccount local, SecondFactor secondFactor) {
            this.id = id;
            this.list = list;
            this.name = name;
            this.local = local;
            this.secondFactor = secondFactor;
        }

        User copy() {
            User copy = new User(id, list, name, local == null ? null : local.copy(), secondFactor);
            copy.accounts.putAll(accounts);
            return copy;
        }

        @Override
        public UUID id() {
            return id;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public IUserList userList() {
            return list;
        }

        @Override
        @Nullable
        public IUserLocalAccount localAccount() {
            return local;
        }

        @Override
        public ISecondFactorAuthentication secondFactorAuthentication() {
            return secondFactor;
        }

        @Override
        public Optional<String> accountId(IAccountServiceType accountServiceType) {
            return Optional.ofNullable(accounts.get(ServiceType.of(accountServiceType)));
        }

        /** Keeps the account id; the attributes are not kept, as nothing in the API reads them back. */
        @Override
        public void setAccount(IAccountServiceType accountServiceType, String accountId,
                Map<String, String> attributes) {
            accounts.put(ServiceType.of(accountServiceType), accountId);
        }

        @Override
        public String toString() {
            return "User[" + id + ", " + name + "]";
        }
    }

    /** A local account; it is its own password authentication. */
    private static final class LocalAccount implements IUserLocalAccount, IPasswordAuthentication {
        private final String login;
        @Nullable
        private String telephone;
        private boolean telephoneConfirmed;
        @Nullable
        private String email;
        private boolean emailConfirmed;
        private boolean active;
        @Nullable
        private Secret password;
        private boolean changeRequired;
        @Nullable
        private Secret pin;
        private final Map<String, Device> devices = new LinkedHashMap<>();

        LocalAccount(String login) {
            this.login = login;
        }

        LocalAccount copy() {
            LocalAccount copy = new LocalAccount(login);
            copy.telephone = telephone;
            copy.telephoneConfirmed = telephoneConfirmed;
            copy.email = email;
            copy.emailConfirmed = emailConfirmed;
            copy.active = active;
            copy.password = password;
            copy.changeRequired = changeRequired;
            copy.pin = pin;
            devices.forEach((id, device) -> copy.devices.put(id, device.copy()));
            return copy;
        }

        boolean clashesWith(LocalAccount other) {
            return login.equalsIgnoreCase(other.login)
                    || email != null && email.equalsIgnoreCase(other.email)
                    || sameTelephone(telephone, other.telephone);
        }

        @Override
        public String login() {
            return login;
        }

        @Override
        @Nullable
        public String telephone() {
            return telephone;
        }

        @Override
        @Nullable
        public String email() {
            return email;
        }

        @Override
        public boolean isTelephoneConfirmed() {
            return telephoneConfirmed;
        }

        @Override
        public boolean isEmailConfirmed() {
            return emailConfirmed;
        }

        @Override
        public void confirmTelephone() {
            telephoneConfirmed = telephone != null;
        }

        @Override
        public void confirmEmail() {
            emailConfirmed = email != null;
        }

        @Override
        public void setTelephone(@Nullable String telephone) {
            this.telephone = blankToNull(telephone);
            telephoneConfirmed = false;
        }

        @Override
        public void setEmail(@Nullable String email) {
            this.email = blankToNull(email);
            emailConfirmed = false;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public void activate() {
            active = true;
        }

        @Override
        public boolean isPinCodeSet() {
            return pin != null;
        }

        @Override
        public void setPinCode(String pinCode) {
            pin = Secret.of(pinCode);
        }

        @Override
        public boolean verifyPinCode(String pinCode) {
            return pin != null && pin.matches(pinCode);
        }

        @Override
        public void resetPinCode() {
            pin = null;
        }

        @Override
        public Optional<IUserDevice> getDevice(String deviceId) {
            return Optional.ofNullable(devices.get(deviceId));
        }

        @Override
        public IUserDeviceRegistration registerDevice(String deviceId) {
            return (type, publicKey) -> devices.computeIfAbsent(deviceId, id -> new Device()).keys()
                    .put(type, publicKey);
        }

        @Override
        public IPasswordAuthentication passwordAuthentication() {
            return this;
        }

        @Override
        public boolean canAuthenticate() {
            return password != null;
        }

        @Override
        public boolean changeRequired() {
            return changeRequired;
        }

        @Override
        public boolean verify(String password) {
            return this.password != null && this.password.matches(password);
        }

        @Override
        public void change(String newPassword) {
            password = Secret.of(newPassword);
            changeRequired = false;
        }
    }

    // Data file form

    /** The data file. */
    private record Data(List<ListDto> userLists) {
    }

    /** A user list in the data file. */
    private record ListDto(UUID id, boolean selfRegistration, Gateway smsGateway, Gateway smtpGateway,
            List<ActivationDto> activations, List<ServiceDto> accountServices, List<UserDto> users) {
        UserList toUserList() {
            Set<IAccountServiceCapabilities> services = new LinkedHashSet<>();
            orEmpty(accountServices).forEach(service -> services.add(service.toCapabilities()));
            List<IUserActivation> listActivations = orEmpty(activations).stream()
                    .<IUserActivation>map(a -> new Activation(a.type(), a.enabled())).toList();
            return new UserList(id, Collections.unmodifiableSet(services), new Capabilities(
                    new SelfRegistration(selfRegistration), smtpGateway, smsGateway, listActivations));
        }
    }

    /** An activation channel in the data file. */
    private record ActivationDto(UserActivationType type, boolean enabled) {
    }

    /** An account service in the data file; CAS uses serverUrl, ESIA clientId, authorizationUrl and scopes. */
    private record ServiceDto(AccountServiceType type, String serviceId, boolean enabled, String serverUrl,
            String clientId, String authorizationUrl, List<String> scopes) {
        IAccountServiceCapabilities toCapabilities() {
            ServiceType serviceType = new ServiceType(type, serviceId);
            return switch (type) {
                case CAS -> new CasService(serviceType, enabled, serverUrl);
                case ESIA -> new EsiaService(serviceType, enabled, clientId, authorizationUrl,
                        List.copyOf(orEmpty(scopes)));
                default -> new PlainService(serviceType, enabled);
            };
        }
    }

    /** A user in the data file; without login the user has no local account. */
    private record UserDto(UUID id, String name, String login, String password, boolean active,
            boolean passwordChangeRequired, String telephone, boolean telephoneConfirmed, String email,
            boolean emailConfirmed, String pin, SecondFactor secondFactor, List<AccountDto> accounts,
            List<DeviceDto> devices) {
        User toUser(UserList list) {
            LocalAccount account = null;
            if (login != null) {
                account = new LocalAccount(login);
                account.setTelephone(telephone);
                account.setEmail(email);
                account.telephoneConfirmed = telephoneConfirmed && account.telephone != null;
                account.emailConfirmed = emailConfirmed && account.email != null;
                account.active = active;
                account.password = Secret.of(password);
                account.changeRequired = passwordChangeRequired;
                account.pin = Secret.of(pin);
                for (DeviceDto device : orEmpty(devices)) {
                    IUserDeviceRegistration registration = account.registerDevice(device.deviceId());
                    device.publicKeys().forEach((type, key) ->
                            registration.register(type, ByteString.copyFromBase64String(key)));
                }
            }
            User user = new User(id, list, name, account, secondFactor == null ? NO_SECOND_FACTOR : secondFactor);
            orEmpty(accounts).forEach(a -> user.accounts.put(new ServiceType(a.type(), a.serviceId()), a.accountId()));
            return user;
        }
    }

    /** A linked external account in the data file. */
    private record AccountDto(AccountServiceType type, String serviceId, String accountId) {
    }

    /** A registered device in the data file: Base64 X.509 public keys by type. */
    private record DeviceDto(String deviceId, Map<DevicePublicKeyType, String> publicKeys) {
    }
}

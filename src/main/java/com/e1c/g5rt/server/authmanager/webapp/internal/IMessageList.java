/*
 * Declares the auth web app's user-facing texts as methods of an interface, each carrying its
 * Russian wording in @RuString. Callers use the shared Messages instance produced by
 * LocalizableFactory. Methods with parameters have numbered placeholders whose positions match the
 * parameter order. The texts cover logout, login and password errors, PIN and device binding,
 * account registration, ESIA, CAS and directory availability, sessions, and user activation.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

/**
 * The annotation marks the interface for the i18n library that LocalizableFactory belongs to.
 */
@Localizable
public interface IMessageList {

    /**
     * A constant interface field, so it is created once when the interface is initialized and
     * shared by all callers.
     */
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Невозможно выполнить запрос на выход из системы. В запросе указан некорректный токен.")
    String error_illegal_token_hint_in_logout_request();

    @RuString("Неизвестный логин!")
    String error_unknown_login();

    /**
     * remainingRetriesCount fills the {0} placeholder at the end of the wrong-password text.
     */
    @RuString("Неправильный пароль! Осталось попыток: {0}")
    String error_wrong_password(int remainingRetriesCount);

    /**
     * Unlike the PIN message below, this one has no placeholder; it says the device binding was
     * cancelled and the user must authorize again.
     */
    @RuString("Слишком много попыток ввода. Привязка устройства отменена. Попробуйте авторизоваться заново.")
    String device_registration_aborted_try_again();

    @RuString("Неправильный пин-код! Осталось попыток: {0}")
    String error_wrong_pin_can_retry(int remainingRetriesCount);

    @RuString("Невозможно восстановить пароль. Не доступен ни один метод подтверждения.")
    String error_cannot_restore_password();

    @RuString("Самостоятельная регистрация учетной записи пользователем запрещена.")
    String self_service_user_account_registration_disabled();

    @RuString("Учетная запись уже существует.")
    String account_already_exists();

    @RuString("Некорректный формат запроса аутентификации.")
    String bad_auth_request();

    @RuString("Ожидалось подтверждение аутентификации.")
    String expected_auth_confirmation();

    /**
     * Names the two request body kinds that were expected, for use when a body of another type
     * arrives.
     */
    @RuString("Неподдерживаемый тип тела запроса. Ожидался запрос регистрации или запрос отказа от регистрации.")
    String expected_registration_or_registration_rejection();

    @RuString("Аутентификация в ЕСИА недоступна.")
    String esia_not_available();

    /**
     * errorName fills {0} and errorDescription fills {1}, each shown in quotes; esia_unauthorized
     * below is the variant without details.
     */
    @RuString("Не удалось аутентифицироваться в ЕСИА. Ошибка: \"{0}\", Описание: \"{1}\"")
    String esia_unauthorized_0(String errorName, String errorDescription);

    @RuString("Не удалось аутентифицироваться в ЕСИА.")
    String esia_unauthorized();

    /**
     * A wider variant of the earlier unsupported-body message, listing three accepted body kinds
     * instead of two.
     */
    @RuString("Неподдерживаемый тип тела запроса. Ожидался запрос регистрации, запрос подтверждения регистрации или запрос подтверждения аутентификации.")
    String expected_registration_or_registration_confirmation_or_auth_confirmation();

    @RuString("Сессия аутентификации не найдена. Пожалуйста, перезагрузите страницу.")
    String session_not_found();

    @RuString("Служба каталогов недоступна.")
    String active_directory_not_available();

    @RuString("Аутентификация по протоколу CAS недоступна.")
    String cas_not_available();

    @RuString("Некорректный CAS-тикет аутентификации")
    String cas_ticket_incorrect();

    @RuString("Некорректный способ регистрации устройства.")
    String unsupported_device_registration_type();

    @RuString("Не авторизован.")
    String unauthorized();

    @RuString("Ошибка генерации ответа.")
    String response_generation_error();

    @RuString("Неподдерживаемый формат открытой части токена доступа.")
    String unsupported_client_id_format();

    /**
     * One message covers three cases, a missing, expired or annulled session, without saying which
     * one applies.
     */
    @RuString("Сессия не найдена, истекла или аннулирована")
    String session_is_not_found_expired_or_annulled();

    /**
     * The next four activation messages differ only in the cause: phone missing, email missing,
     * both missing, or a confirmation code that cannot be sent.
     */
    @RuString("Активация пользователя невозможна. Необходимо заполнить телефон. Обратитесь к администратору.")
    String activation_telephone_method_not_found();

    @RuString("Активация пользователя невозможна. Необходимо заполнить адрес электронной почты. Обратитесь к администратору.")
    String activation_email_method_not_found();

    @RuString("Активация пользователя невозможна. Необходимо заполнить телефон или адрес электронной почты. Обратитесь к администратору.")
    String activation_telephone_or_email_method_not_found();

    @RuString("Активация пользователя невозможна. Невозможно отправить код подтверждения. Обратитесь к администратору.")
    String activation_method_not_found_no_gate();

}

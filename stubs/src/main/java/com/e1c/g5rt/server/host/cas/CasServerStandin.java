package com.e1c.g5rt.server.host.cas;

import java.net.URI;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Stand-in for a CAS server (protocol 3.0), served on this server under /cas-standin: the login page
 * signs in the user name it is given and answers with a service ticket bound to service and user;
 * /p3/serviceValidate answers JSON for a ticket issued for that service (each ticket validates once);
 * logout sends the browser back to the service.
 */
@RestController
public final class CasServerStandin {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();

    /** 302 to the service with a fresh ticket for {@code user}; without a user, a form asks for one. */
    @GetMapping("/cas-standin/login")
    public ResponseEntity<String> login(@RequestParam("service") String service,
            @RequestParam(name = "user", required = false) String user) {
        if (user == null || user.isBlank()) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>CAS stand-in</title></head>"
                    + "<body><h1>CAS stand-in</h1><form method=\"get\" action=\"login\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + HtmlUtils.htmlEscape(service) + "\">"
                    + "<label>User <input name=\"user\" autofocus></label> <button type=\"submit\">Sign in</button>"
                    + "</form></body></html>";
            return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(html);
        }
        byte[] random = new byte[20];
        RANDOM.nextBytes(random);
        String ticket = "ST-" + HexFormat.of().formatHex(random);
        tickets.put(ticket, new Ticket(service, user.trim()));
        return redirect(UriComponentsBuilder.fromUriString(service).queryParam("ticket", "{ticket}")
                .build(Map.of("ticket", ticket)));
    }

    /** The validation answer in CAS JSON form (whatever {@code format} asks for). */
    @GetMapping(path = "/cas-standin/p3/serviceValidate", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> serviceValidate(@RequestParam("service") String service,
            @RequestParam("ticket") String ticket) {
        Ticket issued = tickets.remove(ticket);
        if (issued == null) {
            return failure("INVALID_TICKET", "Ticket " + ticket + " not recognized");
        }
        if (!issued.service().equals(service)) {
            return failure("INVALID_SERVICE", "Ticket " + ticket + " was issued for another service");
        }
        return Map.of("serviceResponse", Map.of("authenticationSuccess",
                Map.of("user", issued.user(), "attributes", Map.of("uid", issued.user()))));
    }

    /** 302 to the service (when given). */
    @GetMapping("/cas-standin/logout")
    public ResponseEntity<String> logout(@RequestParam(name = "service", required = false) String service) {
        if (service == null) {
            return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body("Logged out");
        }
        return redirect(URI.create(service));
    }

    private static ResponseEntity<String> redirect(URI target) {
        return ResponseEntity.status(HttpStatus.FOUND).location(target).build();
    }

    private static Map<String, Object> failure(String code, String description) {
        return Map.of("serviceResponse", Map.of("authenticationFailure",
                Map.of("code", code, "description", description)));
    }

    /** A service ticket: the service it was issued for and the signed-in user. */
    private record Ticket(String service, String user) {
    }
}

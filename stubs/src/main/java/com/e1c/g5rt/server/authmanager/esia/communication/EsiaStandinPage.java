package com.e1c.g5rt.server.authmanager.esia.communication;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Stand-in for ESIA's authorization page, served on this server at GET /esia-standin/authorize. With a
 * {@code user} parameter it signs that ESIA account in: 302 to redirect_uri with a fresh single-use code
 * and the state; without it, a small form asks for the account name.
 */
@RestController("AuthManager.EsiaStandinPage")
public final class EsiaStandinPage {

    private final EsiaCodes codes;

    public EsiaStandinPage(EsiaCodes codes) {
        this.codes = codes;
    }

    @GetMapping("/esia-standin/authorize")
    public ResponseEntity<String> authorize(@RequestParam("client_id") String clientId,
            @RequestParam("redirect_uri") String redirectUri,
            @RequestParam(name = "scope", defaultValue = "") String scope,
            @RequestParam(name = "state", defaultValue = "") String state,
            @RequestParam(name = "user", required = false) String user) {
        if (user == null || user.isBlank()) {
            Map<String, String> hidden = new LinkedHashMap<>();
            hidden.put("client_id", clientId);
            hidden.put("redirect_uri", redirectUri);
            hidden.put("scope", scope);
            hidden.put("state", state);
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<title>ESIA stand-in</title></head><body><h1>ESIA stand-in</h1>"
                    + "<form method=\"get\" action=\"authorize\">");
            hidden.forEach((name, value) -> html.append("<input type=\"hidden\" name=\"").append(name)
                    .append("\" value=\"").append(HtmlUtils.htmlEscape(value)).append("\">"));
            html.append("<label>ESIA account <input name=\"user\" autofocus></label> "
                    + "<button type=\"submit\">Sign in</button></form></body></html>");
            return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(html.toString());
        }
        // Any non-blank account name gets a code, with no password and no check of client_id or
        // redirect_uri against a registered client, unlike ESIA, which authenticates the person
        // and checks the client before it redirects back with a code.
        String code = codes.issue(new EsiaCodes.Grant(user.trim(), clientId, redirectUri, scope));
        return ResponseEntity.status(HttpStatus.FOUND)
                .location(UriComponentsBuilder.fromUriString(redirectUri)
                        .queryParam("code", "{code}")
                        .queryParam("state", "{state}")
                        .build(Map.of("code", code, "state", state)))
                .build();
    }
}

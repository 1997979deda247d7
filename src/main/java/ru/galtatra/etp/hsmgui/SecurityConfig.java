/*
 * Builds the single security filter chain: every request must be authenticated, credentials arrive
 * by HTTP Basic, and CSRF checks are turned off.
 */
package ru.galtatra.etp.hsmgui;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Настройка доступа: только после входа
 */
@Configuration
public class SecurityConfig {

	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
		// A request without credentials gets 401, as the test's first call expects, and multipart
		// POSTs need no CSRF token.
		return http.authorizeRequests().anyRequest().authenticated().and().httpBasic().and().csrf().disable().build();
	}
}

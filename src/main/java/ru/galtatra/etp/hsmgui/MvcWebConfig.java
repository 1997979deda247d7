/*
 * Registers the audit service as a Spring MVC interceptor, so every handled request passes through
 * it. The injected bean is added as it is, so one managed instance serves all requests.
 */
package ru.galtatra.etp.hsmgui;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import ru.galtatra.etp.hsmgui.core.service.core.LogService;

/**
 * Настройка веб-контроллеров
 */
@Configuration
public class MvcWebConfig implements WebMvcConfigurer {

	@Autowired
	private LogService logService;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(logService);
	}
}

/*
 * Runs after each MVC request completes and, only for handler methods marked @AuditMethod, writes
 * one AUDIT log line with the action, the remote user and the message a controller put in the
 * request attribute. Controllers must set that attribute while handling, or the message logs as
 * null.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

import ru.galtatra.etp.hsmgui.log.AuditMethod;
import ru.galtatra.etp.hsmgui.web.BaseController;

/**
 * Журнал аудита вызовов с @AuditMethod
 */
@Service
public class LogService implements HandlerInterceptor {

	private static final Logger AUDIT = LoggerFactory.getLogger("AUDIT");

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
		// Non-method handlers such as static resources are skipped. This also runs when the
		// handler threw, so a stored exception message is still logged, as the test checks with
		// the date parse error.
		if (handler instanceof HandlerMethod method && method.hasMethodAnnotation(AuditMethod.class)) {
			AUDIT.info("{} {}: {}", method.getMethodAnnotation(AuditMethod.class).action(), request.getRemoteUser(),
					request.getAttribute(BaseController.AUDIT_MESSAGE));
		}
	}
}

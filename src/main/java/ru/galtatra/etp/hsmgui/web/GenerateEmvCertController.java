/*
 * Creates EMV certificates: a root certificate, a subordinate certificate under a parent
 * certificate id from an uploaded request file, and a validation-only parse of such a request.
 * Each generator calls EmvService, records either the certificate's audit message or the exception
 * via setAuditAttributes, then writes the resulting certificate bytes to the response as JSON.
 * Errors are logged and audited, then rethrown so the framework reports the failure.
 */
package ru.galtatra.etp.hsmgui.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import ru.galtatra.etp.hsmgui.core.EmvCertParams;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;
import ru.galtatra.etp.hsmgui.core.service.root.EmvService;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;
import ru.galtatra.etp.hsmgui.log.AuditMethod;

/**
 * Контроллер для генерации набора ключей и сертификатов ЕМВ
 */
@Controller
@RequestMapping("generate-emv-cert")
public class GenerateEmvCertController extends SecurityController {

	private static final Logger LOG = LoggerFactory.getLogger(GenerateEmvCertController.class);

	private EmvService emvService;
	private LogService logService;

	@Autowired
	public GenerateEmvCertController(EmvService emvService, LogService logService) {
		this.emvService = emvService;
		this.logService = logService;
	}

	@RequestMapping("generateRoot")
	@ResponseBody
	@AuditMethod(action = LogAction.EMV_ROOT_CERTIFICATE_CREATE)
	public void generateRootCert(@RequestParam String name, @RequestParam String expiration_date,
			@RequestParam List<String> officers, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		ObjectMapper mapper = new ObjectMapper();
		LOG.info("Начата генерация корневого сертификата...");

		// Initialized to null only so the variable is definitely assigned after the try; the catch
		// always rethrows, so it is non-null when serialized below.
		EmvCertificateEntity certificate = null;
		try {
			certificate = emvService.generateRootCertificate(name, expiration_date);
			setAuditAttributes(request, certificate.getAuditMessage());
		} catch (Exception e) {
			LOG.error("Ошибка генерации корневого сертификата!", e);
			// On failure the exception itself becomes the audit detail before it is rethrown, so
			// failed attempts are still recorded under EMV_ROOT_CERTIFICATE_CREATE.
			setAuditAttributes(request, e);
			throw e;
		}
		// Jackson writes a byte[] as a Base64 JSON string, so the client receives a quoted Base64
		// value, not raw certificate bytes.
		mapper.writeValue(response.getOutputStream(), certificate.getCertData());
	}

	@RequestMapping("generateDep")
	@ResponseBody
	@AuditMethod(action = LogAction.EMV_DEP_CERTIFICATE_CREATE)
	public void generateDepCert(@RequestParam String name, @RequestParam String expiration_date,
			@RequestParam Long parentCertId, @RequestParam List<String> officers,
			MultipartHttpServletRequest request, HttpServletResponse response) throws Exception {

		// The upload is read outside the try, so a failure to read it is neither logged nor
		// audited by this method.
		byte[] csrRequestData = DataUtil.getFileData(request);
		LOG.info("Начата генерация подчиненного сертификата...");

		EmvCertificateEntity certificate;
		try {
			certificate = this.emvService.generateSubCertificate(name, expiration_date, parentCertId,
					csrRequestData);
			setAuditAttributes(request, certificate.getAuditMessage());
		} catch (Exception e) {
			LOG.error("Ошибка генерации подчиненного сертификата!", e);
			setAuditAttributes(request, e);
			throw e;
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.writeValue(response.getOutputStream(), certificate.getCertData());
	}

	/**
	 * Parses the uploaded request without generating anything and returns the parameters
	 * EmvService extracts from it.
	 */
	@RequestMapping("validateRequest")
	@ResponseBody
	public EmvCertParams validateRequest(MultipartHttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		EmvCertParams certParams;

		try
		{
			byte[] csrRequestData = DataUtil.getFileData(request);

			certParams = emvService.validateRequest(csrRequestData);
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getOutputStream(), certParams);
		}
		catch (Exception e)
		{
			ObjectMapper mapper = new ObjectMapper();
			// Any failure, including an unreadable upload, becomes a JSON null body instead of an
			// error status; Jackson writes the literal null.
			mapper.writeValue(response.getOutputStream(), null);
			return null;
		}

		return certParams;
	}
}

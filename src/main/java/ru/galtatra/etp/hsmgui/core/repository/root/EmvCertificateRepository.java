/*
 * Spring Data repository for EMV certificate entities.
 */
package ru.galtatra.etp.hsmgui.core.repository.root;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;

/**
 * Хранилище сертификатов ЕМВ
 */
public interface EmvCertificateRepository extends JpaRepository<EmvCertificateEntity, Long> {

	/**
	 * Derived query on certType; it returns an empty list when no entry matches.
	 */
	List<EmvCertificateEntity> findByCertType(EmvCertificateEntity.CertificateType certType);
}

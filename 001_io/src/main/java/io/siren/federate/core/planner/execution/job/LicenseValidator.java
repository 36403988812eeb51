package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.license.LicenseService;

import java.util.concurrent.ExecutionException;

import org.elasticsearch.action.ActionRequest;

import solutions.siren.license.core.LicenseException;
import solutions.siren.license.core.v2.LicenseValidationV2;

/**
 * Blocks a planner request unless the current license is valid. It waits for the license
 * validation, then throws a LicenseException when the license is missing or out of its limits,
 * or when the validation itself failed.
 */
public class LicenseValidator implements PlannerJobValidator {

    private final LicenseService licenseService;

    public LicenseValidator(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public void validate(ActionRequest request) {
        final LicenseValidationV2 validation;
        try {
            validation = licenseService.validateLicenseAsync().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LicenseException("Interrupted while validating the license", e);
        } catch (ExecutionException e) {
            throw new LicenseException("Failed to validate license", e.getCause());
        }
        if (validation.valid() == false) {
            throw new LicenseException("Invalid license: " + String.join(", ", validation.getInvalidParameters()));
        }
    }
}

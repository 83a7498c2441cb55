package com.e1c.g5rt.server.authmanager.webapp.internal.dto.jackson.domain;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Declares no members and carries only the annotation below.
 */
@ParametersAreNonnullByDefault
interface PackageDefaults {
}

package com.e1c.g5rt.server.authmanager.webapp.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Empty marker type; it carries only the ParametersAreNonnullByDefault annotation.
 */
@ParametersAreNonnullByDefault
interface NonnullDefaults {
}

package com.e1c.g5rt.server.authmanager.webapp.internal.session;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Empty package-private interface that only carries the nonnull-by-default annotation.
 */
@ParametersAreNonnullByDefault
interface AuthSessionMarker {

}

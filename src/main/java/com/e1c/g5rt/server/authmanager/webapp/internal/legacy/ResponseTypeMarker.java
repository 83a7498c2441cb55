package com.e1c.g5rt.server.authmanager.webapp.internal.legacy;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Empty package-private interface that only carries the nonnull-by-default annotation.
 */
@ParametersAreNonnullByDefault
interface ResponseTypeMarker {

}

/**
 * Аннотированные параметры считаются заданными
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.authmanager.webapp.internal.controllers;

import com.e1c.annotations.ParametersAreNonnullByDefault;

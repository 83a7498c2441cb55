/*
 * Response naming a template and its parameters for later rendering, with its content type derived
 * from the template path.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.legacy;

import com.e1c.g5.rt.http.ContentTypes;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5rt.server.templates.TemplateParam;
import com.google.common.collect.ImmutableList;

public final class TemplateResponse extends HttpResponseBase {

	private final String templatePath;
	private final ImmutableList<TemplateParam> vars;

	public TemplateResponse(String templatePath, ImmutableList<TemplateParam> vars) {
		if (templatePath == null || templatePath.isEmpty()) {
			throw new IllegalArgumentException("templatePath must not be null or empty");
		}
		if (vars == null) {
			throw new IllegalArgumentException("vars must not be null");
		}
		this.templatePath = templatePath;
		this.vars = vars;
		// ContentTypes picks the type from the parsed path; if that yields null or empty,
		// setContentType throws and construction fails.
		final String contentType = ContentTypes.getContentType(ResourcePath.parse(templatePath));
		setContentType(contentType);
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public ImmutableList<TemplateParam> getVars() {
		return vars;
	}
}

/*
 * Converts between a contact method and its activation code in both directions. It uses one static
 * Guava EnumBiMap filled once when the class loads.
 */
package com.e1c.g5rt.server.authmanager.webapp.internal.dto;

import com.e1c.g5rt.server.authmanager.domain.activation.ActivationCode;
import com.e1c.g5rt.server.authmanager.webapp.internal.dto.localaccount.ContactMethod;
import com.google.common.collect.EnumBiMap;

public final class FieldActivationMapper {

  private static final EnumBiMap<ContactMethod, ActivationCode> activationTypes = EnumBiMap.create(ContactMethod.class, ActivationCode.class);

  static {
    // A BiMap rejects a value that is already bound to another key, so each activation code maps
    // back to exactly one contact method.
    activationTypes.put(ContactMethod.EMAIL, ActivationCode.EMAIL);
    activationTypes.put(ContactMethod.TELEPHONE, ActivationCode.TELEPHONE);
  }

  private FieldActivationMapper() {
  }

  public static ActivationCode toActivationType(ContactMethod contactMethod) {
    // Returns null for a contact method with no entry, and toContactMethod does the same for an
    // unmapped code.
    return activationTypes.get(contactMethod);
  }

  public static ContactMethod toContactMethod(ActivationCode activationCode) {
    return activationTypes.inverse().get(activationCode);
  }
}

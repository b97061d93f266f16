/*
 * Supplies the current Section, and SECTION_KEY is a shared string key.
 */
package eu.evdaro.pocketrequirements.activity.support;

import eu.evdaro.pocketrequirements.model.Section;

public interface SectionHolder {

    String SECTION_KEY = "section_key";

    Section getSection();
}

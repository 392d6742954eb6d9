/*
 * Holds the template list fetched for one endpoint and document type, tying each fetch to a
 * Request token. begin issues a token unless that pair is already current, complete stores results
 * only for the token still current, and clear forgets everything. Positions are 1-based because
 * labels puts a 'none' entry at index 0.
 */
package com.fenbetor.enwriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Template choices cached for one endpoint and document type at a time. */
final class DocumentTemplates {
  static final class Entry { final String id, name; Entry(String id, String name){this.id=id; this.name=name;} }
  static final class Request { final String endpoint; final DocumentType type; Request(String endpoint, DocumentType type){this.endpoint=endpoint; this.type=type;} boolean matches(String selectedEndpoint, DocumentType selectedType){return type==selectedType&&endpoint.equals(selectedEndpoint);} }

  private List<Entry> entries = Collections.emptyList();
  private Request current; private boolean loaded;

  static boolean supports(DocumentType type) { return type == DocumentType.OUTPATIENT || type == DocumentType.ADMISSION
      || type == DocumentType.INPATIENT_PROGRESS || type == DocumentType.DISCHARGE
      || type == DocumentType.REFERRAL || type == DocumentType.JAPANESE_OUTPATIENT; }
  Request begin(String endpoint, DocumentType type) {
    // Null for an unchanged pair means no new fetch is needed and the cached list is kept.
    if (current != null && current.matches(endpoint, type)) return null;
    clear();
    if (!supports(type) || endpoint.isEmpty()) return null;
    current = new Request(endpoint, type);
    return current;
  }
  void clear() { current = null; entries = Collections.emptyList(); loaded = false; }
  /**
   * Compared by identity, so a reply for an older Request is ignored even when its fields are
   * equal.
   */
  boolean isCurrent(Request request) { return request != null && current == request; }
  boolean complete(Request request, List<Entry> found) {
    if (!isCurrent(request)) return false;
    entries = Collections.unmodifiableList(new ArrayList<>(found)); loaded = true; return true;
  }
  /**
   * loaded is set only by complete, which needs a current request, and clear resets both together,
   * so current is non-null here.
   */
  boolean isLoaded(String endpoint, DocumentType type) { return loaded && current.matches(endpoint, type); }
  int positionOf(String id) { for (int i = 0; i < entries.size(); i++) if (entries.get(i).id.equals(id)) return i + 1; return -1; }
  String idAt(int position, String endpoint, DocumentType type) {
    // Position 0, the 'none' label, and any mismatch with the current pair give null.
    return current == null || !current.matches(endpoint, type) || position < 1 || position > entries.size() ? null : entries.get(position - 1).id;
  }
  boolean hasChoices() { return !entries.isEmpty(); }
  String[] labels() { return labels("No template", entry -> entry.name); }
  String[] labels(String noneLabel, Function<Entry, String> labeler) {
    String[] labels = new String[entries.size() + 1]; labels[0] = noneLabel;
    for (int i = 0; i < entries.size(); i++) labels[i + 1] = labeler.apply(entries.get(i)); return labels;
  }
}

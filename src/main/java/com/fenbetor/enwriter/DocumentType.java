/*
 * Lists the selectable document types with their service route key, display label and optional
 * document language, in the order used for picker positions. It also decides which template ids
 * fit a language, which types keep revision history, and which workspace key keeps drafts apart.
 */
package com.fenbetor.enwriter;

public enum DocumentType {
  OUTPATIENT("outpatient", "Outpatient visit note"),
  ADMISSION("admission", "Hospital admission note"),
  INPATIENT_PROGRESS("inpatient-progress", "Inpatient progress note"),
  DISCHARGE("discharge", "Hospital discharge summary"),
  SOAP("soap", "SOAP note (legacy)"),
  PROGRESS("progress", "Progress note (legacy)"),
  PROCEDURE("procedure", "Procedure note (legacy)"),
  CHAT("chat", "Clinical chat (legacy)"),
  REFERRAL("referral", "Referral letter"),
  /**
   * Shares the 'outpatient' service route with OUTPATIENT; only its language 'ja' tells them
   * apart.
   */
  JAPANESE_OUTPATIENT("outpatient", "Japanese outpatient note", "ja");

  static final String JAPANESE_SOAP_TEMPLATE = "jp-outpatient-soap-v1";
  static boolean isJapanesePersonalTemplate(String id) {
    // Personal Japanese ids are 'jp-personal-' followed by exactly 32 lowercase hex digits.
    return id != null && id.matches("jp-personal-[a-f0-9]{32}");
  }
  public final String serviceKey;
  public final String label;
  /** Explicit document language, or null when none is set. */
  public final String documentLanguage;

  DocumentType(String serviceKey, String label) { this(serviceKey, label, null); }
  DocumentType(String serviceKey, String label, String documentLanguage) {
    this.serviceKey = serviceKey;
    this.label = label;
    this.documentLanguage = documentLanguage;
  }

  /** Keep language-specific drafts independent even when both use one service route. */
  String workspaceKey() { return documentLanguage == null ? serviceKey : serviceKey + "-" + documentLanguage; }
  /** Without a language no Japanese template is allowed; Japanese may use a Japanese template or none. */
  static boolean templateMatchesLanguage(String templateId, String documentLanguage) {
    if (documentLanguage == null) return templateId == null || !templateId.startsWith("jp-");
    // Any language other than null or 'ja' matches nothing, not even a null template.
    return "ja".equals(documentLanguage)
        && (templateId == null || DocumentType.JAPANESE_SOAP_TEMPLATE.equals(templateId)
        || isJapanesePersonalTemplate(templateId));
  }

  public static String[] labels() {
    DocumentType[] values = values();
    String[] out = new String[values.length];
    for (int i = 0; i < values.length; i++) out[i] = values[i].label;
    return out;
  }

  /**
   * Positions are enum ordinals, matching the indexes of labels().
   */
  public static DocumentType atPosition(int i) {
    DocumentType[] values = values();
    if (i < 0 || i >= values.length) throw new IllegalArgumentException("Choose a document type.");
    return values[i];
  }

  boolean supportsRevisionHistory() {
    // Same six types as DocumentTemplates.supports.
    return this == OUTPATIENT || this == ADMISSION || this == INPATIENT_PROGRESS
        || this == DISCHARGE || this == REFERRAL || this == JAPANESE_OUTPATIENT;
  }
  public boolean matchesDraft(DocumentType type, String source, String servicedSource) {
    // A null source never matches, even against a null serviced source.
    return this == type && source != null && source.equals(servicedSource);
  }
}

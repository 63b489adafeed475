/*
 * Holds one suggested title string with its search score. Equality and hashing look only at the
 * text, ignoring case, and the score plays no part in either.
 */
package ro.dalvetec.textsearch.webhelp;

/**
 * A class that holds a suggestion and its rank for a given document.
 */
public class SearchSuggestion {
  private String suggestion;
  private float score;

  public SearchSuggestion(String suggestion, float score) {
    this.suggestion = suggestion;
    this.score = score;
  }
  public String getSuggestion() {
    return suggestion;
  }
  public float getScore() {
    return score;
  }
  
  @Override
  public String toString() {
    return "Suggestion: " + suggestion + " score: " + score;
  }
  
  @Override
  public int hashCode() {
    // Lower-casing here mirrors equalsIgnoreCase below, so suggestions differing only in case
    // share a hash bucket. The text must be non-null.
    return suggestion.toLowerCase().hashCode();
  }
  
  @Override
  public boolean equals(Object obj) { 
    boolean eq = false;
    if (obj instanceof SearchSuggestion) {
      eq = suggestion.equalsIgnoreCase(((SearchSuggestion)obj).suggestion);
    }
    return eq;
  }
 
}

package de.priritor.emsc;

/**
 * Receives the progress of a server search: texts for the major step,
 * the minor step and details, and percentages done.
 */
public interface SearchStatus {
    void SearchStatus_text_major(String text);
    void SearchStatus_text_minor(String text);
    void SearchStatus_text_detail(String text);
    void SearchStatus_done_major(int percent);
    void SearchStatus_done_minor(int percent);
}

/*
 * Holds subjects, chapters and checkpoints as arrays, null until assigned.
 */
package com.brarefen.downloads;

/**
 * The contents of aggregated_data/agg_data.txt.
 */
class AggregateData {
    public Subject[] subject_data;
    public Chapter[] chapter_data;
    public Checkpoint[] checkpoint_data;
}

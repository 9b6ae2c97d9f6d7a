// Stand-in for Play Games v2 (not served): the changes committed with a saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final String description;

    private SnapshotMetadataChange(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static final class Builder {
        private String description;

        /**
         * Copies only the description in this stub; the library also copies played time and
         * progress value.
         */
        public Builder fromMetadata(SnapshotMetadata metadata) {
            description = metadata.getDescription();
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}

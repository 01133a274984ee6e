/*
 * Holds one browse entry. Each null string is replaced with "" (a null title becomes "Item"), so
 * adapters can call isEmpty or setText on any field without null checks. playlistIndex is kept as
 * given.
 */
package tv.norrevan.app;

final class BrowseItem {
    final String type;
    final String title;
    final String subtitle;
    final String imageUrl;
    final String streamId;
    final String seriesId;
    final int playlistIndex;

    BrowseItem(String type, String title, String subtitle, String imageUrl,
               String streamId, String seriesId, int playlistIndex) {
        this.type = type == null ? "" : type;
        this.title = title == null ? "Item" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.streamId = streamId == null ? "" : streamId;
        this.seriesId = seriesId == null ? "" : seriesId;
        this.playlistIndex = playlistIndex;
    }
}

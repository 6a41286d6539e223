package com.selratia.ensay;

final class Audio553972$18 implements Runnable {
    final Audio553972 owner;
    final AudioItem item;

    Audio553972$18(Audio553972 audio553972, AudioItem audioItem) {
        super();
        owner = audio553972;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio553972.access$5300(owner);
        Audio553972.access$5500(owner);
        // Fallback with only the item's title and description. Every other field is blanked, and
        // access$5500 runs before the fields are set.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio553972.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

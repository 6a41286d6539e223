package com.selratia.ensay;

final class Audio553969$18
	implements Runnable
{
	final Audio553969 owner;
	final AudioItem item;
	
	Audio553969$18(final Audio553969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void run()
    {
		owner.removeDialog(3);
		Audio553969.access$5300(owner);
		Audio553969.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio553969.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}

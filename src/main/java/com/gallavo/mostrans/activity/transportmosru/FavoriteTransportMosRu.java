package com.gallavo.mostrans.activity.transportmosru;

import com.gallavo.mostrans.beans.Favorite;

/**
 * The older stored form of a transport.mos.ru favorite. Readers turn it into a Favorite; the "already
 * a favorite?" check wraps both forms in it. It holds the same fields, so Favorite.equals compares
 * the two forms alike.
 */
public class FavoriteTransportMosRu extends Favorite {
	private static final long serialVersionUID = 1L;

	public FavoriteTransportMosRu() {
	}

	public FavoriteTransportMosRu(Favorite favorite) {
		super(favorite);
	}

	public FavoriteTransportMosRu(FavoriteTransportMosRu favorite) {
		super((Favorite) favorite);
	}
}

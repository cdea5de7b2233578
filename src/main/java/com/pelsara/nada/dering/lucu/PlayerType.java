package com.pelsara.nada.dering.lucu;

/** How the screens play their tracks: the player streams them through AudioService. */
public enum PlayerType {
    STREAM
}

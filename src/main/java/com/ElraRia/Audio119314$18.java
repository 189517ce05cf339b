/*
 * A Runnable for one AudioItem that removes dialog 3, sets only the title and path from the item,
 * empties the other info fields, marks trackInfoShown and shows dialog 2.
 */
package com.ElraRia;

final class Audio119314$18 implements Runnable {
    final Audio119314 outer;
    final AudioItem item;

    Audio119314$18(Audio119314 audio119314, AudioItem audioitem) {
        outer = audio119314;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio119314.access$5300(outer);
        Audio119314.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoAuthor = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoNotes = "";
        outer.infoPath = item.path;
        Audio119314.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}

// Stand-in for java-youtube-downloader's video model class (minified name): only used as a type.
package com.github.kiulian.downloader.d.e;

public class d_2 {
}

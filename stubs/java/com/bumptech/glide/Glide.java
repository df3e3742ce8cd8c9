// Stand-in for Glide's Glide class under its real name (Parsing calls Glide.t/Glide.u); the same as c_2.
package com.bumptech.glide;

public class Glide extends c_2 {
}

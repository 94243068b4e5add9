package com.pelvaro.client.module.vd.ProgramNeighborhood;

public class CanLoad {
    public static boolean canLoad() {
        return true;
    }
}

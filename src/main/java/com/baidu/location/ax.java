/*
 * Declares shared constants: a run of int values with no meaning given here, a service-name
 * string, and a storage path. As interface fields, each is implicitly public, static and final.
 */
package com.baidu.location;

import android.os.Environment;

interface ax {
    int A = 54;
    int B = 55;
    int C = 51;
    int D = 53;
    int E = 13;
    int F = 12000;
    int G = 22;
    int H = 65;
    int J = 207;
    int K = 21;
    int L = 1;
    int M = 61;
    int N = 64;
    int O = 5120;
    int P = 205;
    int Q = 11;
    int b = 204;
    int byte_ = 1;
    int c_3 = 209;
    int case_ = 43;
    int char_ = 26;
    int d_2 = 0;
    int do__2 = 25;
    int e_3 = 42;
    int else_ = 12;
    int f_3 = 52;
    int for_ = 2;
    int g_2 = 110;
    int goto_ = 14;
    int h_2 = 31;
    String i = "baidu_location_service";
    int if__2 = 203;
    int int_ = 111;
    int j_2 = 206;
    int k_2 = 3;
    int l_2 = 101;
    int long_ = 202;
    int m_2 = 57;
    int n = 28;
    int new_ = 208;
    int o_2 = 23;
    int p = 27;
    int q_2 = 15;
    int r_2 = 4;
    int s_2 = 63;
    int t_2 = 201;
    int try_ = 92;
    int u_2 = 62;
    int v_2 = 91;
    int void_ = 24;
    int w_2 = 71;
    int x_2 = 41;
    int y_2 = 81;
    int z_2 = 56;
    /**
     * Built once, when the interface is first initialized, by appending a fixed relative segment
     * to the external storage directory path. It does not follow later changes to that directory.
     */
    String I = Environment.getExternalStorageDirectory().getPath() + "/baidu/tempdata";
}

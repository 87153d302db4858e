/*
 * Lists the directions a service call parameter can take.
 */
package com.prilavik.one.viewmodel;

public enum ParameterDirection {
    In, Out, Ref, Return;

        /**
         * Maps 0 to 3 onto In, Out, Ref and Return in declaration order. Any other index, negative
         * or above 3, falls back to In; for example, fromIndex(7) returns In.
         */
        public static ParameterDirection fromIndex(int index) {
            ParameterDirection toReturn = In;
            switch(index) {
                case 0 :
                    toReturn = In;
                    break;
                case 1:
                    toReturn = Out;
                    break;
                case 2:
                    toReturn = Ref;
                    break;
                case 3:
                    toReturn = Return;
                    break;
            }
            return toReturn;
        }
    }

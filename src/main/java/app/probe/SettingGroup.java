package app.probe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nodes are keyed by label, so two nodes sharing a label cannot both be held.
 */
public class SettingGroup {
    // 한 그룹에 속한 설정 노드들을 레이블로 관리한다.
    public Map<String, ResultNode> settings = new HashMap<>();

    // 편의용 1차원 가변 인자 팩토리.
    public static SettingGroup of(ResultNode... items) {
        SettingGroup g = new SettingGroup();
        for (ResultNode item : items) {
            g.add(item);
        }
        return g;
    }

    // 노드 1개를 그룹에 추가한다.
    public boolean add(ResultNode item) {
        // 중복 값이 감지되면 추가 실패로 처리한다.
        if (settings.containsValue(item))
            return false;
        // A null item adds nothing and returns false. A new node whose label is already taken
        // replaces the old entry, because nodes are keyed by label.
        if (item != null) {
            settings.put(item.getLabel(), item);
            return true;
        }
        return false;
    }

    // 첫 번째 요소만 채택하는 변형: add(items[0]) 동등.
    public boolean addFirstOf(List<ResultNode> items) {
        // Only the first element is added, and its result is returned. An empty list adds nothing
        // and returns true.
        for (ResultNode i : items) {
            return add(i);
        }
        return true;
    }

    // 그룹의 모든 설정과 자식 그룹 참조를 해제한다.
    public void clearAll() {
        // Child groups are cleared recursively before each children list is emptied; emptying the
        // list first would lose the only references to those groups.
        for (var entry : settings.values()) {
            for (var child : entry.children) {
                SettingGroup g = child.group();
                if (g != null)
                    g.clearAll();
            }
            // 자식 참조를 비어 있는 상태로 되돌린다.
            entry.children.clear();
        }
        // 전체 그룹을 비운다.
        settings.clear();
    }

    // 방문 여부를 리셋한다.
    public void resetVisited() {
        for (var s : settings.values()) {
            s.expanded = false;
            for (var children : s.children) {
                for (var child : children.groups()) {
                    child.resetVisited();
                }
            }
        }
    }

    // 방문 여부를 리셋하고 인덱스를 하위 그룹에 전파한다.
    public void propagateIndex(int index) {
        for (var lv1 : settings.values()) {
            lv1.expanded = false;
            for (var child : lv1.children) {
                // 타입별로 자식 구조에 맞는 방식으로 인덱스를 전파한다.
                if (child instanceof TransportConfig) {
                    var selected = child.select(TransportConfig.forIndex(index));
                    selected.propagateIndex(index);
                } else if (child instanceof ChildLink) {
                    var config = child.select(TransportConfig.forIndex(index));
                    config.propagateIndex(index);
                } else {
                    for (var c : child.groups()) {
                        c.propagateIndex(index);
                    }
                }
            }
        }
    }

    // 설정 맵에 모든 설정을 누적 수집한다. index 의존성이 없는 설정에 사용.
    public void collectSettings(Map<String, ResultNode> output) {
        // 방문 흔적을 초기화한 뒤 전체 설정을 채운다.
        resetVisited();
        // Every node reached is marked expanded and stored under its label. A nested node with the
        // same label overwrites an earlier one in output.
        for (var s : settings.values()) {
            s.expanded = true;
            output.put(s.getLabel(), s);
            for (var child : s.children) {
                var g = child.group();
                if (g != null)
                    g.collectSettings(output);
            }
        }
    }

    // 인덱스별로 다른 설정 세트를 누적 수집할 때 사용한다.
    public void collectIndexed(Map<String, ResultNode> output, int index) {
        // 먼저 현재 index에 대한 트리 구조를 완성한다.
        propagateIndex(index);

        // propagateIndex has just cleared expanded along the selected subtree. This pass sets it
        // back only on the nodes it collects.
        for (var lv1 : settings.values()) {
            lv1.expanded = true;
            output.put(lv1.label, lv1);
            for (var lv2 : lv1.children) {
                // 타입별로 올바른 자식 경로를 선택해 수집을 반복한다.
                if (lv2 instanceof TransportConfig) {
                    var config = lv2.select(TransportConfig.forIndex(index));
                    config.collectIndexed(output, index);
                } else if (lv2 instanceof ChildLink) {
                    var config = lv2.select(TransportConfig.forIndex(index));
                    config.collectIndexed(output, index);
                } else {
                    var g = lv2.group();
                    if (g != null)
                        g.collectIndexed(output, index);
                }
            }
        }
    }

    // 각 노드의 active/disabled/visible 플래그를 초기화한다.
    public void resetFlags() {
        for (var s : settings.values()) {
            s.active = true;
            s.disabled = false;
            s.visible = false;
            for (var children : s.children) {
                for (var child : children.groups()) {
                    child.resetFlags();
                }
            }
        }
    }

    // 각 설정 노드에 ChangeListener를 부착한다.
    public void applyListener(ChangeListener listener) {
        for (var s : settings.values()) {
            s.setLayout(listener);
            for (var children : s.children) {
                for (var g : children.groups()) {
                    g.applyListener(listener);
                }
            }
        }
    }
}
